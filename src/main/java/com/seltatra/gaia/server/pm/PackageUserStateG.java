package com.seltatra.gaia.server.pm;

import android.os.Parcel;
import android.os.Parcelable;

import com.seltatra.gaia.helper.interfaces.ParcelableG;

/**
 * The state of one installed package for one virtual user.
 */
public class PackageUserStateG implements Parcelable {

    public static final ParcelableG.ParcelCreator<PackageUserStateG> CREATOR = new ParcelableG.ParcelCreator<PackageUserStateG>() {
        @Override
        public PackageUserStateG create(Parcel in, int version) {
            PackageUserStateG state = new PackageUserStateG();
            state.launched = in.readInt() != 0;
            return state;
        }
    };

    /**
     * Set once the package has been launched for this user.
     */
    public boolean launched;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(launched ? 1 : 0);
    }
}
