package de.lorbenor.dynometer.db;

public class CarEntry {

    private long id;
    private String name;
    private long weight;
    private double cw;
    private double a;

    public CarEntry(long id, String name, long weight, double cw, double a) {
        this.id = id;
        this.name = name;
        this.weight = weight;
        this.cw = cw;
        this.a = a;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * In kg.
     */
    public long getWeight() {
        return weight;
    }

    /**
     * Drag coefficient.
     */
    public double getCw() {
        return cw;
    }

    /**
     * Frontal area in m².
     */
    public double getA() {
        return a;
    }

    /**
     * The car list shows this as a row's first line.
     */
    @Override
    public String toString() {
        return getName();
    }
}
