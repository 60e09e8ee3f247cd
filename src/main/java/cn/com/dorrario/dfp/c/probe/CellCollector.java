/*
 * Turns the phone's radio and location state into short text features, chosen by collect according
 * to the requested FeatureDict entry. detectBaseStation describes the serving cell as a cdma or
 * gsm record. detectNearbyBaseStation joins every cell the radio reports into one
 * semicolon-separated string. detectCoordinates reads the last network-provider fix. Each detector
 * reads the shared Context from DfpConfig and catches its own exceptions, so a failed lookup comes
 * back as null instead of reaching the caller.
 */
package cn.com.dorrario.dfp.c.probe;

import android.Manifest.permission;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import cn.com.dorrario.dfp.collector.FeatureCollector;
import cn.com.dorrario.dfp.common.config.DfpConfig;
import cn.com.dorrario.dfp.common.dict.FeatureDict;
import cn.com.dorrario.dfp.util.CommonUtils;
import cn.com.dorrario.dfp.util.Logger;

import java.util.List;

public class CellCollector implements FeatureCollector {

    /**
     * Holder idiom: the JVM builds INSTANCE only when getInstance first touches this class, and
     * class initialisation makes that creation thread-safe without locking.
     */
    private static class InstanceHolder {
        public static final CellCollector INSTANCE = new CellCollector();
    }

    public static CellCollector getInstance() {
        return CellCollector.InstanceHolder.INSTANCE;
    }

    /**
     * 获取基站信息
     * CdmaCellLocation:SystemId:BaseStationId:NetworkId
     * GsmCellLocation:Cid:Lac
     *
     * @return cdma:MCC,SystemId,BaseStationId,NetworkId  or  gsm:MCC,MNC,Cid,Lac
     */
    private String detectBaseStation() {
        // Stays null when the context is absent, a permission is missing, the operator code is too
        // short, or an exception is caught, so callers can tell "not available" from a value.
        String result = null;
        try {
            // Both phone-state and fine-location permission are required; lacking either gives
            // null before any telephony call.
            if (!CommonUtils.hasPermission(permission.READ_PHONE_STATE)) {
                return null;
            } else if (!CommonUtils.hasPermission(permission.ACCESS_FINE_LOCATION)) {
                return null;
            }
            Context context = DfpConfig.getInstance().getContext();
            if (context != null) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String networkOperator = telephonyManager.getNetworkOperator();
                int type = telephonyManager.getNetworkType();
                // Only these four network types take the CDMA path; every other type, including
                // unknown, is read as a GSM-style location.
                if ((type == TelephonyManager.NETWORK_TYPE_CDMA)
                        || (type == TelephonyManager.NETWORK_TYPE_EVDO_0)
                        || (type == TelephonyManager.NETWORK_TYPE_EVDO_A)
                        || (type == TelephonyManager.NETWORK_TYPE_1xRTT)) {
                    // The MCC needs the first three digits plus at least one more, so a short or
                    // empty operator code yields null.
                    if (networkOperator.length() < 4) {
                        return null;
                    }
                    int mcc = Integer.parseInt(networkOperator.substring(0, 3));
                    // A location object of a different class fails this cast, and the resulting
                    // exception is caught below, leaving result null.
                    CdmaCellLocation cellLocation = (CdmaCellLocation) telephonyManager.getCellLocation();
                    if (cellLocation != null) {
                        result = "cdma:" + mcc + "," + cellLocation.getSystemId() + "," +
                                cellLocation.getBaseStationId() + "," + cellLocation.getNetworkId();
                    }
                } else {
                    // When the operator code is shorter than four characters this branch is
                    // skipped and the result stays null.
                    if (networkOperator.length() >= 4) {
                        int mcc = Integer.parseInt(networkOperator.substring(0, 3));
                        // The MNC is everything after the MCC, parsed as an integer: operator
                        // "31026" gives mcc 310 and mnc 26, and "46000" gives mnc 0.
                        int mnc = Integer.parseInt(networkOperator.substring(3));
                        GsmCellLocation location = (GsmCellLocation) telephonyManager.getCellLocation();
                        if (location != null) {
                            result = "gsm:" + mcc + "," + mnc + "," + location.getCid() +
                                    "," + location.getLac();
                        } else {
                            // An empty string, unlike null, signals that operator digits were read
                            // but no cell location was available.
                            result = "";
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("Need Location Permission (Basestation)");
        }
        return result;
    }

    /**
     * 获取周边基站信息:gsm:Lac,Cid  or  cdma:SystemId,BasestationId,NetworkId  or  lte:Tac,Pci,Ci  or  wcdma:Lac,Cid
     *
     * @return 以;分隔的基站信息
     */
    private String detectNearbyBaseStation() {
        // Unlike detectBaseStation, only fine-location permission is checked here.
        String result = null;
        try {
            Context context = DfpConfig.getInstance().getContext();
            if (context != null) {
                if (!CommonUtils.hasPermission(permission.ACCESS_FINE_LOCATION)) {
                    return null;
                }
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                List<CellInfo> infoList = tm.getAllCellInfo();
                StringBuilder data = new StringBuilder();
                // A null or empty cell list returns null rather than an empty string.
                if (infoList != null && infoList.size() > 0) {
                    for (CellInfo info : infoList) {
                        if (info instanceof CellInfoGsm) {
                            CellIdentityGsm gsm = ((CellInfoGsm) info).getCellIdentity();
                            data.append("gsm:");
                            data.append(gsm.getLac());
                            data.append(',');
                            data.append(gsm.getCid());
                            data.append(';');
                        } else if (info instanceof CellInfoCdma) {
                            CellIdentityCdma cdma = ((CellInfoCdma) info).getCellIdentity();
                            data.append("cdma:");
                            data.append(cdma.getSystemId());
                            data.append(',');
                            data.append(cdma.getBasestationId());
                            data.append(',');
                            data.append(cdma.getNetworkId());
                            data.append(';');
                        } else if (info instanceof CellInfoLte) {
                            CellIdentityLte lte = ((CellInfoLte) info).getCellIdentity();
                            data.append("lte:");
                            data.append(lte.getTac());
                            data.append(',');
                            data.append(lte.getPci());
                            data.append(',');
                            data.append(lte.getCi());
                            data.append(';');
                        } else if (info instanceof CellInfoWcdma) {
                            CellIdentityWcdma wcdma = ((CellInfoWcdma) info).getCellIdentity();
                            data.append("wcdma:");
                            data.append(wcdma.getLac());
                            data.append(',');
                            data.append(wcdma.getCid());
                            data.append(';');
                        } else {
                            // Cell kinds other than the four handled ones still take a slot, so
                            // the number of entries matches the number of cells.
                            data.append("unknown;");
                        }
                    }
                    // Each entry ends with ';', so the final character is dropped: one GSM cell
                    // with lac 10 and cid 20 becomes "gsm:10,20;" and then "gsm:10,20".
                    result = data.substring(0, data.length() - 1);
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            Logger.error("Need Location Permission (NBasestation)");
        }
        return result;
    }

    /**
     * Formats the last known network-provider fix as "[longitude,latitude]"; no permission is
     * checked first, so a refused lookup ends in the catch and returns null.
     */
    private String detectCoordinates() {
        String result = null;
        try {
            Context context = DfpConfig.getInstance().getContext();
            if (context != null) {
                LocationManager locationManager = (LocationManager) context.getApplicationContext()
                        .getSystemService(Context.LOCATION_SERVICE);
                Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                double longitude = 0.00;
                double latitude = 0.00;
                // With no cached fix both values stay 0.0, giving "[0.0,0.0]" rather than null.
                if (location != null) {
                    longitude = location.getLongitude();
                    latitude = location.getLatitude();
                }
                result = "[" + longitude + "," + latitude + "]";
            }
        } catch (Exception e) {
            Logger.error("Coordinate Collect Error");
        }
        return result;
    }

    /**
     * Maps each supported feature to its detector; any other FeatureDict value falls through to
     * null.
     */
    @Override
    public String collect(FeatureDict featureName) {
        switch (featureName) {
            case COORDINATES:
                return detectCoordinates();
            case BASE_STATION:
                // Detected live: FeatureDict calls this only to pre-collect and reads the cache itself.
                return detectBaseStation();
            case NEARBY_BASE_STATION:
                return detectNearbyBaseStation();
            default:
                break;
        }
        return null;
    }
}
