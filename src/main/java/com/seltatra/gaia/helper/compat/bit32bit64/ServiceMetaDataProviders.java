/*
 * Parses service meta-data XML into sync adapter and authenticator descriptions and returns them
 * in result bundles through the Gaia32bit64bitProvider callback interface. SyncAdapterProvider
 * takes a ResolveInfo, a meta-data name and the expected root tag. It loads the XML through the
 * PackageManager, checks the root tag, and builds a SyncAdapterType using the application's
 * resources. AuthenticatorProvider takes a ServiceInfo and an APK path, loads XML and resources
 * through ServiceXmlLoader, and parses an AuthenticatorDescription. SyncAdapterProvider reports
 * failure as an error string; AuthenticatorProvider reports it as a status int of -1.
 */
package com.seltatra.gaia.helper.compat.bit32bit64;

import android.accounts.AuthenticatorDescription;
import android.content.ComponentName;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Xml;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.naked.victims.android.content.SyncAdapterTypeN;
import com.seltatra.gaia.naked.victims.com.android.internal.RN;
import com.seltatra.gaia.server.Gaia32bit64bitProvider;
import com.seltatra.gaia.server.accounts.RegisteredServicesCache;
import com.seltatra.gaia.server.accounts.ServiceXmlLoader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServiceMetaDataProviders {
    /**
     * provide of meta-data parsing of {@link android.content.SyncAdapterType}
     */
    public static final class SyncAdapterProvider implements Gaia32bit64bitProvider.Callback {

        /**
         * Request keys: the resolved service, the meta-data name to load, and the tag name the XML
         * root must have.
         */
        public static final String SERVICE_RESOLVE_KEY      = ".service_resolve";
        public static final String META_DATA_NAME_KEY       = ".meta_data_name";
        public static final String ATTR_NAME_KEY            = ".attr_name";

        /**
         * Reply keys: each path through handle sets either an error text or the parsed service
         * info.
         */
        public static final String ERROR_INFO_KEY           = ".error_info";
        public static final String SERVICE_INFO_KEY         = ".service_info";

        @Override
        public void handle(Bundle extras, Bundle result) {
            ResolveInfo ri = extras.getParcelable(SERVICE_RESOLVE_KEY);
            String metaDataName = extras.getString(META_DATA_NAME_KEY);
            String attrName = extras.getString(ATTR_NAME_KEY);
            // All three inputs are required; if any is missing, the error names all three keys and
            // no parsing is attempted.
            if (ri == null || metaDataName == null || attrName == null) {
                result.putString(ERROR_INFO_KEY, String.format("parameter (%s, %s, %s) can not be null",
                        SERVICE_RESOLVE_KEY, META_DATA_NAME_KEY, ATTR_NAME_KEY));

                return;
            }
            ServiceInfo serviceInfo = ri.serviceInfo;
            ComponentName componentName = new ComponentName(serviceInfo.packageName, serviceInfo.name);

            PackageManager pm = ClientEnvironment.getInstance().getContext().getPackageManager();
            XmlResourceParser parser = null;
            try {
                // loadXmlMetaData returns null when the service has no meta-data under this name,
                // and that case is reported as an error instead of thrown.
                parser = serviceInfo.loadXmlMetaData(pm, metaDataName);
                if (parser == null) {
                    result.putString(ERROR_INFO_KEY, "No " + metaDataName + " meta-data");
                    return;
                }
                final AttributeSet attrs = Xml.asAttributeSet(parser);
                int type;
                // Skips the prolog and any text up to the first start tag, the root element. On an
                // empty document the loop stops at END_DOCUMENT, getName returns null, and the tag
                // check fails.
                while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                        && type != XmlPullParser.START_TAG) {
                }

                // The thrown exception is caught below, and its message becomes the error text.
                if (!attrName.equals(parser.getName())) {
                    throw new XmlPullParserException(
                            "Meta-data does not start with " + attrName + " tag");
                }

                // Attribute values may refer to the service's own resources, so they are resolved
                // against that application's Resources. A package that cannot be found throws
                // NameNotFoundException.
                final Resources res = pm.getResourcesForApplication(serviceInfo.applicationInfo);
                final SyncAdapterType sa = parseSyncAdapterType(res, serviceInfo.packageName, attrs);
                if (sa == null) {
                    throw new XmlPullParserException("sync adatper type not exit");
                }
                result.putParcelable(SERVICE_INFO_KEY, new RegisteredServicesCache.SyncAdapterTypeServiceInfo(sa, ri.serviceInfo, componentName));
            } catch (PackageManager.NameNotFoundException e) {
                result.putString(ERROR_INFO_KEY, "Unable to load resources for pacakge " + serviceInfo.packageName);
            } catch (final Exception e) {
                result.putString(ERROR_INFO_KEY, e.getMessage());
            } finally {
                // The null check covers the paths where loadXmlMetaData returned null or threw.
                if (parser != null) {
                    parser.close();
                }
            }
        }

        /**
         * Reads the SyncAdapter styleable attributes of the root element and returns null when
         * contentAuthority or accountType is missing. userVisible and supportsUploading default to
         * true, isAlwaysSyncable and allowParallelSyncs default to false, and settingsActivity may
         * stay null. The TypedArray is recycled in finally, including on the early null return.
         */
        public SyncAdapterType parseSyncAdapterType(Resources res, String packageName, AttributeSet set) {
            TypedArray sa = res.obtainAttributes(set,
                    RN.G.styleable.SyncAdapter.get());
            try {
                final String contentAuthority = sa.getString(
                        RN.G.styleable.SyncAdapter_contentAuthority.get());
                final String accountType = sa.getString(
                        RN.G.styleable.SyncAdapter_accountType.get());
                if (contentAuthority == null || accountType == null) {
                    return null;
                }
                boolean userVisible = sa.getBoolean(
                        RN.G.styleable.SyncAdapter_userVisible.get(), true);
                boolean supportsUploading = sa.getBoolean(
                        RN.G.styleable.SyncAdapter_supportsUploading.get(), true);
                boolean isAlwaysSyncable = sa.getBoolean(
                        RN.G.styleable.SyncAdapter_isAlwaysSyncable.get(), false);
                boolean allowParallelSyncs = sa.getBoolean(
                        RN.G.styleable.SyncAdapter_allowParallelSyncs.get(), false);
                String settingsActivity = sa.getString(
                        RN.G.styleable.SyncAdapter_settingsActivity.get());
                return SyncAdapterTypeN.Util.ctor(contentAuthority, accountType, userVisible, supportsUploading,
                        isAlwaysSyncable, allowParallelSyncs, settingsActivity, packageName);
            } finally {
                sa.recycle();
            }
        }
    }

    /**
     * provide of meta-data parsing of {@link android.accounts.AuthenticatorDescription}
     */
    public static final class AuthenticatorProvider implements Gaia32bit64bitProvider.Callback {

        /**
         * SERVICE_INFO_KEY has the same string as in SyncAdapterProvider, but here it carries the
         * input ServiceInfo rather than a reply.
         */
        public static final String SERVICE_INFO_KEY     = ".service_info";
        public static final String AUTH_DESC_KEY        = ".auth_desc";
        public static final String RESULT_KEY           = ".rlt";

        public static final String APK_PATH_KEY         = ".apk_path";

        private static final String TAG                 = LogTags.getTag(AuthenticatorDescription.class);

        @Override
        public void handle(Bundle extras, Bundle result) {
            // The class loader is set before the first getParcelable so the bundle can unmarshal
            // the ServiceInfo.
            extras.setClassLoader(ServiceInfo.class.getClassLoader());

            android.content.pm.ServiceInfo sInfo = extras.getParcelable(SERVICE_INFO_KEY);
            String apkPath = extras.getString(APK_PATH_KEY);

            ServiceXmlLoader serviceXmlLoader = new ServiceXmlLoader();

            // A null parser skips all parsing and leaves the status at -1.
            XmlResourceParser xmlParser = serviceXmlLoader.loadXml(ClientEnvironment.getInstance().getContext(), sInfo,
                    "android.accounts.AccountAuthenticator", apkPath);
            // The status stays -1 unless a description is produced. It stays -1 for a null parser,
            // a root other than account-authenticator, an empty account type, or any exception
            // while parsing.
            int rlt = -1;
            if (xmlParser != null) {
                try {
                    AttributeSet attrs = Xml.asAttributeSet(xmlParser);
                    int type;
                    while ((type = xmlParser.next()) != XmlPullParser.END_DOCUMENT
                            && type != XmlPullParser.START_TAG) {
                    }

                    String nodeName = xmlParser.getName();
                    // Other root tags are ignored without a log entry, so the result carries only
                    // the -1 status.
                    if ("account-authenticator".equals(nodeName)) {
                        Resources resources = serviceXmlLoader.loadResources(ClientEnvironment.getInstance().getContext(), sInfo.packageName, apkPath);
                        AuthenticatorDescription desc = parseAuthenticatorDescription(resources, sInfo.packageName, attrs);
                        if (desc != null) {
                            Logger.debug(TAG, "add authenticator for ServiceInfo: %s", sInfo);
                            result.putParcelable(AUTH_DESC_KEY, desc);
                            rlt = 0;
                        } else {
                            Logger.error(TAG, "add authenticator for ServiceInfo: %s", sInfo);
                        }
                    }
                } catch (Exception e) {
                    Logger.logException(TAG, e);
                } finally {
                    xmlParser.close();
                }
            }
            result.putInt(RESULT_KEY, rlt);
        }

        /**
         * Reads the AccountAuthenticator styleable attributes; missing resource ids default to 0
         * and customTokens defaults to false. Returns null when accountType is null or empty,
         * since TextUtils.isEmpty covers both cases. The TypedArray is recycled in finally.
         */
        private static AuthenticatorDescription parseAuthenticatorDescription(Resources res, String packageName,
                                                                              AttributeSet set) {
            TypedArray sa = res.obtainAttributes(set,
                    RN.G.styleable.AccountAuthenticator.get());
            try {
                final String accountType = sa.getString(
                        RN.G.styleable.AccountAuthenticator_accountType.get());
                final int labelId = sa.getResourceId(
                        RN.G.styleable.AccountAuthenticator_label.get(), 0);
                final int iconId = sa.getResourceId(
                        RN.G.styleable.AccountAuthenticator_icon.get(), 0);
                final int smallIconId = sa.getResourceId(
                        RN.G.styleable.AccountAuthenticator_smallIcon.get(), 0);
                final int prefId = sa.getResourceId(
                        RN.G.styleable.AccountAuthenticator_accountPreferences.get(),
                        0);
                boolean customTokens = sa.getBoolean(
                        RN.G.styleable.AccountAuthenticator_customTokens.get(),
                        false);
                Logger.debug(TAG, "parse AuthenticatorDesc(accountType:%s) for pkg(%s): label=%d; icon=%d; smallIcon=%d; accountPreferences=%d; customTokens=%b;",
                        accountType, packageName, labelId, iconId, smallIconId, prefId, customTokens);
                if (TextUtils.isEmpty(accountType)) {
                    return null;
                } else {
                    return new AuthenticatorDescription(accountType, packageName,
                            labelId, iconId, smallIconId, prefId, customTokens);
                }
            } finally {
                sa.recycle();
            }
        }
    }
}
