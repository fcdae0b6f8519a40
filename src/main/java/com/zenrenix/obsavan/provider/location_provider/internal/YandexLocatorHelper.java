/*
 * Gathers radio data for a network location request and packs it into one Gson object.
 * createLocationPayload adds a "cell" array from collectCellTowers only when isSimAvailable
 * reports a card. It adds a "wifi" array from collectWifiAccessPoints only when that array is
 * non-empty, and it always adds an "ip" entry from the native getLocalhost. The passed Context
 * serves only the location permission check. The static initializer runs first: it loads
 * native-lib, which getLocalhost needs, and reads the locator key from resources.
 */
package com.zenrenix.obsavan.provider.location_provider.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.utils.NumberUtils2;

import java.util.List;

import androidx.core.content.ContextCompat;

/**
 * Builds the JSON request for the locator service: a "cell" array, a "wifi" array and an "ip"
 * entry. Each of these reads system services through ObsavanApplication.instance().
 */
public abstract class YandexLocatorHelper {

    /**
     * Read once from a string resource when the class loads, so the application instance must
     * exist before this class is first touched.
     */
    public static final String YANDEX_LOCATOR_KEY;

    static {
        // Loading native-lib here, before any method can run, is what lets the native getLocalhost
        // call link.
        System.loadLibrary("native-lib");
        YANDEX_LOCATOR_KEY = ObsavanApplication.instance().getString(R.string.yandex_locator_key);
    }

    /**
     * Exceptions from collectCellTowers pass straight through. A missing permission or an empty
     * operator code therefore yields no payload at all, not a payload without cells.
     */
    public static JsonObject createLocationPayload(Context context) throws Exception {
        JsonObject pack = new JsonObject();
        boolean isSimAvailable = isSimAvailable();
        if (isSimAvailable) {
            JsonArray cellTowers = collectCellTowers(context);
            if (!cellTowers.isEmpty()) {
                pack.add("cell", cellTowers);
            }
        }

        JsonArray accessPoints = collectWifiAccessPoints();
        // An empty wifi list leaves the key out rather than sending an empty array.
        if (!accessPoints.isEmpty())
            pack.add("wifi", accessPoints);

        // The ip entry is the one part always present, as a one-element array of the form
        // [{"address": ...}].
        JsonArray ipInfo = new JsonArray();
        JsonObject ipObject = new JsonObject();
        ipObject.addProperty("address", YandexLocatorHelper.getLocalhost());
        ipInfo.add(ipObject);
        pack.add("ip", ipInfo);

        return pack;
    }

    private static native String getLocalhost();

    /**
     * Returns an empty array when no TelephonyManager is available or the platform reports no cell
     * list. Throws when coarse location permission is missing or the operator code is empty, and
     * the permission check runs before any cell data is read.
     */
    public static JsonArray collectCellTowers(Context context) throws Exception {
        JsonArray cells = new JsonArray();

        TelephonyManager tm = (TelephonyManager) ObsavanApplication.instance().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new Exception("Permission not granted");
            }
            // getNetworkOperator gives the registered network's MCC followed by its MNC as digits.
            String networkOperator = tm.getNetworkOperator();
            if ((networkOperator == null) || (networkOperator.isEmpty())) {
                throw new Exception("NetworkOperator empty error");
            }
            List<CellInfo> cellInfoList = tm.getAllCellInfo();
            if (cellInfoList != null) {
                for (CellInfo cellInfo : cellInfoList) {
                    // -1 marks an unread id. A cell type other than GSM, LTE or WCDMA, or a cell
                    // whose id is reported as unavailable, is skipped below.
                    int ci = -1;
                    int lac = -1;
                    int signalStrength = 0;
                    String mode = null;
                    String cidAttr = null;
                    String lacAttr = null;
                    // GSM and WCDMA report cid and lac, while LTE reports ci and tac. The tac is
                    // kept in lac so the checks below treat all three types alike.
                    if (cellInfo instanceof CellInfoGsm) {
                        CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
                        CellSignalStrengthGsm gsm = cellInfoGsm.getCellSignalStrength();
                        CellIdentityGsm identityGsm = cellInfoGsm.getCellIdentity();
                        ci = identityGsm.getCid();
                        lac = identityGsm.getLac();
                        signalStrength = gsm.getDbm();
                        mode = "gsm";
                        cidAttr = "cid";
                        lacAttr = "lac";
                    } else if (cellInfo instanceof CellInfoLte) {
                        CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
                        CellSignalStrengthLte lte = cellInfoLte.getCellSignalStrength();
                        CellIdentityLte identityLte = cellInfoLte.getCellIdentity();
                        ci = identityLte.getCi();
                        lac = identityLte.getTac();
                        signalStrength = lte.getDbm();
                        mode = "lte";
                        cidAttr = "ci";
                        lacAttr = "tac";
                    } else if (cellInfo instanceof CellInfoWcdma) {
                        CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo;
                        CellSignalStrengthWcdma wcdma = cellInfoWcdma.getCellSignalStrength();
                        CellIdentityWcdma identityWcdma = cellInfoWcdma.getCellIdentity();
                        ci = identityWcdma.getCid();
                        lac = identityWcdma.getLac();
                        signalStrength = wcdma.getDbm();
                        mode = "wcdma";
                        cidAttr = "cid";
                        lacAttr = "lac";
                    }
                    if (mode == null) continue;
                    // This skip comes before the -1 checks, so a cell with an unavailable id is
                    // dropped quietly instead of failing the whole call.
                    if ((ci == Integer.MAX_VALUE) || (lac == Integer.MAX_VALUE)) continue;
                    if (ci == -1) throw new Exception("Empty cell error");
                    if (lac == -1) throw new Exception("Empty location error");
                    if ((mode == null) || (cidAttr == null) || (lacAttr == null))
                        throw new Exception("Empty cell type error");

                    JsonObject contentObject = new JsonObject();
                    // Every cell gets the registered operator's codes, neighbouring cells
                    // included. For the operator "25001" the parser gets "250" for mcc and "01"
                    // for mnc.
                    contentObject.addProperty("mcc", NumberUtils2.parseIntOrDefault(networkOperator.substring(0, 3)));
                    contentObject.addProperty("mnc", NumberUtils2.parseIntOrDefault(networkOperator.substring(3)));
                    contentObject.addProperty(cidAttr, ci);
                    contentObject.addProperty(lacAttr, lac);
                    contentObject.addProperty("signal_strength", signalStrength);
                    // Each entry is wrapped by its type, e.g. {"lte": {"mcc": ..., "mnc": ...,
                    // "ci": ..., "tac": ..., "signal_strength": -95}}.
                    JsonObject cellTypeObject = new JsonObject();
                    cellTypeObject.add(mode, contentObject);
                    cells.add(cellTypeObject);
                }
            }
        }

        return cells;
    }

    /**
     * Uses the results of the last scan the system holds; no scan is started here. Returns an
     * empty array when wifi is off or there are no results.
     */
    public static JsonArray collectWifiAccessPoints() {
        JsonArray accessPoints = new JsonArray();
        WifiManager wifiManager = (WifiManager) ObsavanApplication.instance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if ((wifiManager != null) && (wifiManager.isWifiEnabled())) {
            List<ScanResult> results = wifiManager.getScanResults();

            if ((results != null) && (!results.isEmpty())) {
                for (ScanResult result : results) {
                    if (result != null) {
                        JsonObject contentObject = new JsonObject();
                        // The BSSID is sent in upper case and the level in dBm, as ScanResult
                        // reports it.
                        contentObject.addProperty("bssid", result.BSSID.toUpperCase());
                        contentObject.addProperty("signal_strength", result.level);
                        accessPoints.add(contentObject);
                    }
                }
            }
        }
        return accessPoints;
    }

    public static boolean isSimAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) ObsavanApplication.instance().getSystemService(Context.TELEPHONY_SERVICE);
        // Any state other than absent or unknown counts as a card, so a locked SIM still lets
        // collectCellTowers run.
        return (telephonyManager != null) && (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT) && (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_UNKNOWN);
    }
}
