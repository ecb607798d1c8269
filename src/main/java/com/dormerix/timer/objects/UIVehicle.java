/*
 * Wraps a vehicle held either as a saved record or as a pending create request, reading each
 * attribute from the saved record first. The competitor link is taken only from the saved record
 * and is resolved through EventState.competitorsById. toString builds a display such as "Red BMW
 * M3" from color, year, make and model, leaving out empty parts and their spaces. Equality and
 * hash code depend on id alone.
 */
package com.dormerix.timer.objects;

import com.dormerix.model.CreateVehicleSchema;
import com.dormerix.model.GetVehicleSchema;
import com.dormerix.timer.state.EventState;

import java.util.Objects;

import org.apache.commons.text.WordUtils;

public class UIVehicle {

	private GetVehicleSchema vehicle;
	private CreateVehicleSchema unsavedVehicle;
	private ID id;

	private UIVehicle() {
		vehicle = null;
		id = null;
	}

	public UIVehicle(GetVehicleSchema vehicle) {
		this.vehicle = vehicle;
		this.unsavedVehicle = null;
		this.id = new ID(vehicle.getId());
	}

	public UIVehicle(CreateVehicleSchema unsavedVehicle, ID id) {
		this.vehicle = null;
		this.unsavedVehicle = unsavedVehicle;
		this.id = id;
	}

	/**
	 * Unlike the penalty and run-result versions, this also copies id.
	 */
	public void updateFrom(UIVehicle newVehicle) {
		vehicle = newVehicle.vehicle;
		unsavedVehicle = newVehicle.unsavedVehicle;
		id = newVehicle.id;
	}

	/**
	 *
	 * @return unique ID
	 */
	public ID getId() {
		return id;
	}

	public void setId(ID id) {
		this.id = id;
	}

	public CreateVehicleSchema toCreate() {
		return unsavedVehicle;
	}

	public Integer getNumber() {
		if (vehicle != null) { return vehicle.getNumber(); }
		if (unsavedVehicle != null) { return unsavedVehicle.getNumber(); }
		return null;
	}

	/**
	 * Only the saved record is consulted, so a pending vehicle always reports no competitor.
	 */
	public ID getCompetitorId() {
		if (vehicle != null) {
			Long competitorId = vehicle.getCompetitorId();
			return competitorId != null ? new ID(competitorId) : null;
		}
		return null;
	}

	public UICompetitor getCompetitor(EventState state) {
		ID competitorId = getCompetitorId();
		if (competitorId == null) { return null; }
		// Keyed lookup in the state's competitor map; null when the vehicle has no competitor or
		// the key is absent.
		return state.competitorsById.get(competitorId);
	}

	public String getColor() {
		if (vehicle != null) { return vehicle.getColor(); }
		if (unsavedVehicle != null) { return unsavedVehicle.getColor(); }
		return null;
	}

	public String getMake() {
		if (vehicle != null) { return vehicle.getMake(); }
		if (unsavedVehicle != null) { return unsavedVehicle.getMake(); }
		return null;
	}

	public String getModel() {
		if (vehicle != null) { return vehicle.getModel(); }
		if (unsavedVehicle != null) { return unsavedVehicle.getModel(); }
		return null;
	}

	public Integer getYear() {
		if (vehicle != null) { return vehicle.getYear(); }
		if (unsavedVehicle != null) { return unsavedVehicle.getYear(); }
		return null;
	}

	@Override
	public String toString() {
		String sb = "";
		String color = getColor();
		String make = getMake();
		String model = getModel();
		Integer year = getYear();
		// Empty strings and a year of zero or less are treated as missing, so they add neither
		// text nor spacing.
		boolean useColor = color!=null && !color.isEmpty();
		boolean useMake = make!=null && !make.isEmpty();
		boolean useModel = model!=null && !model.isEmpty();
		boolean useYear = year!=null && year > 0;
		if (useColor) {
			sb += WordUtils.capitalizeFully(color);
			// A trailing space is added only when some later part will follow, so the result never
			// ends in a space.
			if (useYear || useMake || useModel) {
				sb += " ";
			}
		}
		if (useYear) {
			sb += year;
			if (useMake || useModel) {
				sb += " ";
			}
		}
		if (useMake) {
			// Makes under four characters are uppercased, for example "bmw" becomes "BMW"; longer
			// ones are title-cased, for example "ford motor" becomes "Ford Motor".
			if (make.length() < 4) {
				sb += make.toUpperCase();
			} else {
				sb += WordUtils.capitalizeFully(make);
			}
			if (useModel) {
				sb += " ";
			}
		}
		if (useModel) {
			// Short models are uppercased, an already all-caps model is kept as written, and any
			// other model is title-cased.
			if (model.length() < 4) {
				sb += model.toUpperCase();
			} else if (model.toUpperCase().equals(model)) {
				sb += model;
			} else {
				sb += WordUtils.capitalizeFully(model);
			}
		}
		return sb;
	}

	/**
	 * A null vehicle is shown as "N/A".
	 */
	public static String displayString(UIVehicle vehicle) {
		if (vehicle != null) { return vehicle.toString(); }
		return "N/A";
	}

	/**
	 * Two instances are equal only when they are the same class and their ids are equal; no other
	 * field is compared.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) { return true; }
		if (other == null || getClass() != other.getClass()) { return false; }
		UIVehicle vehicle = (UIVehicle)other;
		return Objects.equals(this.id, vehicle.id);
	}

	@Override
	public int hashCode() {
		return this.id.hashCode();
	}
}
