/*
 * Carries one probe reading across the Messenger boundary as a Parcelable. writeToParcel and
 * CREATOR move the three fields in the same order: reading, sensor type, then emissivity.
 */
package uk.co.galnorio.bluetooth.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One answer of the probe: the first input's temperature, its sensor type and the emissivity.
 */
public class bluethermReport implements Parcelable {
  public double Input1Reading;
  public String sensor1Type;
  public double emissivity;

  /**
   * Both doubles start at 0.0 and sensor1Type starts as null.
   */
  public static bluethermReport getEmptyReading() {
    return new bluethermReport();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeDouble(Input1Reading);
    out.writeString(sensor1Type);
    out.writeDouble(emissivity);
  }

  public static final Creator<bluethermReport> CREATOR = new Creator<bluethermReport>() {
    public bluethermReport createFromParcel(Parcel in) {
      bluethermReport r = new bluethermReport();
      // The reads must follow writeToParcel's order exactly, because swapping the two doubles
      // would silently exchange temperature and emissivity.
      r.Input1Reading = in.readDouble();
      r.sensor1Type = in.readString();
      r.emissivity = in.readDouble();
      return r;
    }

    public bluethermReport[] newArray(int size) {
      return new bluethermReport[size];
    }
  };
}
