/*
 * Holds one timestamped reading of ventilation, target temperature, three box temperatures, CO2,
 * fresh air and alarm, with every value except the timestamp kept as a string. It is carried as a
 * Parcelable. The Parcel constructor reads the fields in exactly the order writeToParcel writes
 * them, timestamp first and alarm last, so adding or moving a field means changing both together.
 */
package eu.melrito.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ChickenData implements Parcelable{
	public Integer timestamp ;
	public String ventilation, 
					targetTemperature,
					temperatureBox1,
					temperatureBox2,
					temperatureBox3,
					CO2,
					freshAir,
					alarm;

	public static final Parcelable.Creator<ChickenData> CREATOR = new Parcelable.Creator<ChickenData>() {
		public ChickenData createFromParcel(Parcel in) {
			return new ChickenData(in);
		}

		public ChickenData[] newArray(int size) {
			return new ChickenData[size];
		}
	};

	/**
	 * The co2 parameter is stored in the field CO2; all values are kept as given, with no parsing
	 * or checks.
	 */
	public ChickenData(Integer timestamp, String ventilation, String targetTemperature, String temperatureBox1,
			String temperatureBox2, String temperatureBox3, String co2, String freshAir, String alarm) {
		this.timestamp = timestamp;
		this.ventilation = ventilation;
		this.targetTemperature = targetTemperature;
		this.temperatureBox1 = temperatureBox1;
		this.temperatureBox2 = temperatureBox2;
		this.temperatureBox3 = temperatureBox3;
		this.CO2 = co2;
		this.freshAir = freshAir;
		this.alarm = alarm;
	}

	public ChickenData(Parcel in) {
		// readInt returns a primitive that is boxed into timestamp, so a restored object never has
		// a null timestamp.
		timestamp = in.readInt();
		ventilation = in.readString();
		targetTemperature = in.readString();
		temperatureBox1 = in.readString();
		temperatureBox2 = in.readString();
		temperatureBox3 = in.readString();
		CO2 = in.readString();
		freshAir = in.readString();
		alarm = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// timestamp is unboxed here, so an object built with a null timestamp throws a
		// NullPointerException when parcelled.
		dest.writeInt(timestamp);
		dest.writeString(ventilation);
		dest.writeString(targetTemperature);
		dest.writeString(temperatureBox1);
		dest.writeString(temperatureBox2);
		dest.writeString(temperatureBox3);
		dest.writeString(CO2);
		dest.writeString(freshAir);
		dest.writeString(alarm);
	}

	public Integer getTimestamp() {
		return timestamp;
	}

	public String getVentilation() {
		return ventilation;
	}

	public String getTargetTemperature() {
		return targetTemperature;
	}

	public String getTemperatureBox1() {
		return temperatureBox1;
	}

	public String getTemperatureBox2() {
		return temperatureBox2;
	}

	public String getTemperatureBox3() {
		return temperatureBox3;
	}

	public String getCO2() {
		return CO2;
	}

	public String getFreshAir() {
		return freshAir;
	}

	public String getAlarm() {
		return alarm;
	}
	
}
