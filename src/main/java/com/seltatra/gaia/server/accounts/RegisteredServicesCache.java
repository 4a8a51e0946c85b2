/*
 * Defines a parcelable record that ties a declared sync adapter type to the service info and
 * component that serve it, so the three can cross a binder call as one value.
 */
package com.seltatra.gaia.server.accounts;

import android.content.ComponentName;
import android.content.SyncAdapterType;
import android.content.pm.ServiceInfo;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The guests' registered sync services.
 */
public class RegisteredServicesCache {

    /**
     * A sync adapter a guest service declares, with the service that serves it.
     */
    public static class SyncAdapterTypeServiceInfo implements Parcelable {
        /**
         * Reads the three parts in the order writeToParcel writes them: the adapter type, then the
         * service info, then the component name.
         */
        public static final Creator<SyncAdapterTypeServiceInfo> CREATOR = new Creator<SyncAdapterTypeServiceInfo>() {
            @Override
            public SyncAdapterTypeServiceInfo createFromParcel(Parcel in) {
                return new SyncAdapterTypeServiceInfo(SyncAdapterType.CREATOR.createFromParcel(in),
                        ServiceInfo.CREATOR.createFromParcel(in), ComponentName.readFromParcel(in));
            }

            @Override
            public SyncAdapterTypeServiceInfo[] newArray(int size) {
                return new SyncAdapterTypeServiceInfo[size];
            }
        };

        /**
         * Fields are final and set only by the constructor, so a record does not change after it
         * is built or read from a parcel.
         */
        public final SyncAdapterType type;
        public final ServiceInfo serviceInfo;
        public final ComponentName componentName;

        public SyncAdapterTypeServiceInfo(SyncAdapterType type, ServiceInfo serviceInfo, ComponentName componentName) {
            this.type = type;
            this.serviceInfo = serviceInfo;
            this.componentName = componentName;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // This order must match createFromParcel. type and serviceInfo are written through
            // instance calls, so both must be non-null here. The static ComponentName writer also
            // takes a null component, which reads back as null.
            type.writeToParcel(dest, flags);
            serviceInfo.writeToParcel(dest, flags);
            ComponentName.writeToParcel(componentName, dest);
        }
    }
}
