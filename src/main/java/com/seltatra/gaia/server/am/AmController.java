/*
 * Keeps, for each loaded package name, a copy of the receivers its parsed package declares, and
 * answers which of them a broadcast intent reaches. Loading and unloading replace or drop one
 * package's entry. Every access to the map goes through a synchronized method of the single
 * instance, so a lookup never sees the map halfway through a load or unload.
 */
package com.seltatra.gaia.server.am;

import android.content.Intent;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.server.pm.PackageG;
import com.seltatra.gaia.server.pm.PackageParserG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity manager's view of the loaded packages: the receivers each declares, which
 * broadcasts inside the virtual environment are delivered to.
 */
public class AmController {

    private static final String TAG = LogTags.tagOf(AmController.class);

    private static final AmController INSTANCE = new AmController();

    /**
     * Keyed by package name, so loading the same package again replaces its earlier list.
     */
    private final Map<String, List<PackageParserG.Activity>> receivers = new HashMap<>();

    public static AmController getInstance() {
        return INSTANCE;
    }

    public synchronized void loadPackage(PackageG pkg) {
        // The list is copied, so later changes to pkg.receivers do not alter what findReceivers
        // sees.
        receivers.put(pkg.packageName, new ArrayList<>(pkg.receivers));
    }

    public synchronized void unloadPackage(String packageName) {
        receivers.remove(packageName);
    }

    /**
     * The receivers whose filters match the intent, or the one it names; of its package only
     * when it names one.
     */
    synchronized List<PackageParserG.Activity> findReceivers(Intent intent) {
        List<PackageParserG.Activity> out = new ArrayList<>();
        for (List<PackageParserG.Activity> list : receivers.values()) {
            for (PackageParserG.Activity r : list) {
                // A package set on the intent skips the receivers of every other package before
                // any other test is made.
                if (intent.getPackage() != null && !intent.getPackage().equals(r.component.packageName)) {
                    continue;
                }
                // An explicit component matches on class and package name only, and filters are
                // not consulted. For example, component P/.R with no package set yields at most
                // the receivers named R in package P.
                if (intent.getComponent() != null) {
                    if (intent.getComponent().getClassName().equals(r.className)
                            && intent.getComponent().getPackageName().equals(r.component.packageName)) {
                        out.add(r);
                    }
                    continue;
                }
                for (PackageParserG.ActivityIntentInfo filter : r.intents) {
                    if (filter.match(intent.getAction(), intent.getType(), intent.getScheme(), intent.getData(),
                            intent.getCategories(), TAG) >= 0) {
                        out.add(r);
                        // Stopping at the first matching filter adds each receiver at most once,
                        // even when several of its filters match.
                        break;
                    }
                }
            }
        }
        // The order follows HashMap iteration over the packages, not the order in which they were
        // loaded.
        return out;
    }
}
