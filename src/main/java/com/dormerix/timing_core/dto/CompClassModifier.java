package com.dormerix.timing_core.dto;

/** A multiplier on raw times (e.g. PAX) for one class, under one modifier type. */
public class CompClassModifier {
    public String type;
    public double amount;
    public Long comp_class_id;

    public CompClassModifier(String type, double amount, Long compClassId) {
        this.type = type;
        this.amount = amount;
        this.comp_class_id = compClassId;
    }
}
