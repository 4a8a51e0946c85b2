/*
 * Tracks the virtual user ids and creates or deletes a package's data directory for each user.
 * Every directory path comes from AppPathProvider filling in a throwaway ApplicationInfo for the
 * package and user.
 */
package com.seltatra.gaia.server.pm;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.seltatra.gaia.helper.utils.FileUtils;
import com.seltatra.gaia.os.AppPathProvider;
import com.seltatra.gaia.server.interfaces.IUserService;

import java.io.File;
import java.io.IOException;

/**
 * The "user" service: the virtual users, and each package's data directory per user.
 */
public class GaiaUserManagerService extends IUserService.Stub {

    private static GaiaUserManagerService sInstance;

    /**
     * Only user 0 exists. getUserIds hands out this array itself, so a caller that writes to it
     * changes what later callers see.
     */
    private final int[] userIds = {0};

    public static void init(Context context) {
        sInstance = new GaiaUserManagerService();
    }

    public static GaiaUserManagerService getInstance() {
        return sInstance;
    }

    public int[] getUserIds() {
        return userIds;
    }

    public static void createUserData(PackageSettingG ps, int[] userIds) throws IOException {
        for (int userId : userIds) {
            File dir = dataDir(ps, userId);
            // An existing directory is accepted; otherwise mkdirs also creates missing parents.
            // The first failure throws, and directories already made for earlier users stay in
            // place.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("create " + dir + " failed");
            }
        }
    }

    public static void removeUserData(PackageSettingG ps, int[] userIds) {
        for (int userId : userIds) {
            FileUtils.delete(dataDir(ps, userId));
        }
    }

    /**
     * The guest's data directory in the user's sandbox.
     */
    private static File dataDir(PackageSettingG ps, int userId) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = ps.packageName;
        // Only packageName is set before AppPathProvider fills in dataDir for the user, and
        // dataDir is the only field read back.
        AppPathProvider.fixApplicationInfo(info, userId);
        return new File(info.dataDir);
    }

    public static void removeAllUserData(PackageSettingG ps) {
        // Uses the users recorded in the package settings rather than this service's userIds.
        removeUserData(ps, ps.getVuserIds());
    }
}
