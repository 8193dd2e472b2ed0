/*
 * Immutable record that pairs a plate with an owner name and a phone number.
 */
package com.brilero;

/** 车辆档案：车牌 -> 车主 + 电话。 */
public class Vehicle {
    public final String plate;
    public final String owner;
    public final String phone;

    public Vehicle(String plate, String owner, String phone) {
        this.plate = plate;
        this.owner = owner;
        this.phone = phone;
    }
}
