/*
 * Stand-in for the file chooser library's file, which no registry serves: a File that an intent
 * can carry.
 */
package group.pals.android.lib.ui.filechooser.io;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class LocalFile extends File implements Parcelable {

	public LocalFile(String path) {
		super(path);
	}

	public LocalFile(File file) {
		super(file.getAbsolutePath());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getAbsolutePath());
	}

	public static final Parcelable.Creator<LocalFile> CREATOR = new Parcelable.Creator<LocalFile>() {
		public LocalFile createFromParcel(Parcel source) {
			return new LocalFile(source.readString());
		}

		public LocalFile[] newArray(int size) {
			return new LocalFile[size];
		}
	};
}
