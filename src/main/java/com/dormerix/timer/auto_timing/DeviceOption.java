package com.dormerix.timer.auto_timing;

import com.dormerix.model.DeviceSchema;

//
// A device of the account, as an item of the trigger choosers.
//
public class DeviceOption {
    public final DeviceSchema schema;

    public DeviceOption(DeviceSchema schema) {
        this.schema = schema;
    }

    @Override
    public String toString() {
        return schema.getName();
    }
}
