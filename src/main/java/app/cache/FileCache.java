/*
 * Keeps each kind of data as a JSON file in the application's files directory, named from a fixed
 * prefix plus the VTM key. Saving serializes with a shared Gson that uses custom type adapters.
 * Loading reads the file, or a bundled asset of the same name when the file is absent, then parses
 * it with DraraRexParser. I/O and parse failures are printed and become null results or skipped
 * writes, so callers never receive an exception from these paths. The CacheAccess overrides
 * forward to the static load and save helpers.
 */
package app.cache;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.obsavan.provider.crew_types_provider.internal.DraraRexSerializer;
import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;
import com.zenrenix.obsavan.provider.customization_provider.models.Customization;
import com.zenrenix.obsavan.provider.requirements_provider.internal.RequirementsSerializer;
import com.zenrenix.obsavan.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.obsavan.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmGroupInfo;

import app.company.TaxiCompanySerializer;
import app.customization2.CustomizationSerializer;
import app.parser.DraraRexParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;

public class FileCache extends BaseCache {
    /**
     * Fields that are final, transient or static are left out of the output, and the four model
     * types are written by their registered adapters rather than by reflection.
     */
    public static final Gson gson = new GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
            .registerTypeAdapter(TaxiCompanyTimestamped.class, new TaxiCompanySerializer())
            .registerTypeAdapter(ListRequirements.class, new RequirementsSerializer())
            .registerTypeAdapter(ListDraraRex.class, new DraraRexSerializer())
            .registerTypeAdapter(Customization.class, new CustomizationSerializer())
            .create();
    /**
     * Single parser shared by every loader; it is passed readJson's result, which is null whenever
     * reading or parsing failed.
     */
    public static final DraraRexParser parser = new DraraRexParser();

    public static ListDraraRex loadDraraRex(String vtmKey) {
        JsonObject jsonObject = readJson(getCrewGroupsFileName(vtmKey));
        ListDraraRex draraRex = parser.parseDraraRex(jsonObject);
        // Data read from disk or assets is marked CACHE_UNCHECKED; a null parse result is returned
        // unchanged.
        if(draraRex!=null)
            draraRex.setCacheType(CacheableData.CacheDataType.CACHE_UNCHECKED);
        return draraRex;
    }

    public static ListRequirements loadRequirements(String vtmKey) {
        JsonObject jsonObject = readJson(getRequirementsFileName(vtmKey));
        ListRequirements requirements = parser.parseRequirements(jsonObject);
        if(requirements!=null)
            requirements.setCacheType(CacheableData.CacheDataType.CACHE_UNCHECKED);
        return requirements;
    }

    public static TaxiCompanyTimestamped loadTaxiCompany(String vtmKey){
        JsonObject jsonObject = readJson(getTaxiInfoFileName(vtmKey));
        // Unlike the other loaders, the taxi company result is returned without a cache type mark.
        return parser.parseTaxiCompany(jsonObject);
    }

    public static void saveCustomization(Customization customization, String vtmKey) {
        writeFile(getOptionsFileName(vtmKey), gson.toJson(customization));
    }

    /**
     * Replaces the whole file with the bytes of content; any exception is printed and swallowed,
     * so the caller gets no signal that the write failed.
     */
    public static void writeFile(String fileName, String content){
        try {
            File cacheFile = new File(ObsavanApplication.instance().getFilesDir(), fileName);
            FileOutputStream fileOutputStream = new FileOutputStream(cacheFile);
            if (!cacheFile.exists()) {
                cacheFile.createNewFile();
            }
            fileOutputStream.write(content.getBytes());
            fileOutputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void saveDraraRex(ListDraraRex draraRex, String vtmKey) {
        writeFile(getCrewGroupsFileName(vtmKey), gson.toJson(draraRex));
    }

    public static void saveRequirements(ListRequirements requirements, String vtmKey) {
        writeFile(getRequirementsFileName(vtmKey), gson.toJson(requirements));
    }

    public static void writeTaxiCompany(TaxiCompanyTimestamped info, String vtmKey) {
        writeFile(getTaxiInfoFileName(vtmKey), gson.toJson(info));
    }

    /**
     * Example: key "msk" gives "get_options-msk.json"; the same name is used for writing, reading,
     * asset fallback and deletion.
     */
    public static String getOptionsFileName(String vtmKey) {
        return "get_options-" + vtmKey + ".json";
    }

    public static String getRequirementsFileName(String vtmKey) {
        return "get_requirements-" + vtmKey + ".json";
    }

    /**
     * Written by saveVtmGroup and read by loadVtmGroup.
     */
    public static String getGroupFileName(String vtmKey) {
        return "get_group-" + vtmKey + ".json";
    }

    // Читает файл из каталога приложения, а если его нет - из assets
    public static JsonObject readJson(String fileName) {
        try {
            InputStream stream;
            // The files directory is checked first, so a saved copy takes precedence over a
            // bundled asset of the same name.
            File cacheFile = new File(ObsavanApplication.instance().getFilesDir(), fileName);
            if (cacheFile.exists())
                stream = new FileInputStream(cacheFile);
            else
                stream = ObsavanApplication.instance().getAssets().open(fileName);

            // The whole content is read in one call into a buffer sized by the stream's
            // available() count.
            int sz = stream.available();
            byte[] b = new byte[sz];
            stream.read(b);
            stream.close();
            // Valid JSON that is not an object makes getAsJsonObject throw IllegalStateException,
            // which returns null like a missing asset (IOException) or malformed text
            // (JsonParseException).
            return JsonParser.parseString(new String(b, "UTF-8")).getAsJsonObject();
        } catch (IOException | IllegalStateException | JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getCrewGroupsFileName(String vtmKey) {
        return "get_crew_groups-" + vtmKey + ".json";
    }

    public static String getTaxiInfoFileName(String vtmKey) {
        return "get_taxi_info-" + vtmKey + ".json";
    }

    public static Customization loadCustomization(String vtmKey) {
        JsonObject jsonObject = readJson(getOptionsFileName(vtmKey));
        Customization customization = parser.parseCustomization(jsonObject);
        if(customization!=null)
            customization.setCacheType(CacheableData.CacheDataType.CACHE_UNCHECKED);
        return customization;
    }

    /**
     * Сохранение инфо об ВТМ в файловый кэш
     *
     * @param vtmKey Ключ ВТМ
     */
    public void saveVtmGroup(VtmGroupInfo info, String vtmKey) {
        writeFile(getGroupFileName(vtmKey), gson.toJson(info));
    }

    /**
     * Сохраняет инфо о компании в файловый кэш.
     *
     * @param vtmKey Ключ ВТМ
     */
    public void saveTaxiCompany(TaxiCompanyTimestamped info, String vtmKey) {
        writeTaxiCompany(info, vtmKey);
    }

    /**
     * Возвращает группы из кэша для указанной ВТМ.
     */
    @Override
    public ListDraraRex getDraraRex(String vtmKey) {
        // Each override only calls the matching static helper, so the static methods behave the
        // same with or without a FileCache instance.
        return loadDraraRex(vtmKey);
    }

    /**
     * Возвращает требования из кэша для указанной ВТМ.
     */
    @Override
    public ListRequirements getRequirements(String vtmKey) {
        return loadRequirements(vtmKey);
    }

    /**
     * Сохранить в кэш настройки для указанной ВТМ.
     */
    @Override
    public void setCustomization(Customization customization, String vtmKey) {
        saveCustomization(customization, vtmKey);
    }

    /**
     * Возвращает инфо о компании из кэша для указанной ВТМ.
     */
    @Override
    public TaxiCompanyTimestamped getTaxiCompany(String vtmKey) {
        return loadTaxiCompany(vtmKey);
    }

    /**
     * Сохранить в кэш группы машин для указанной ВТМ.
     */
    @Override
    public void setDraraRex(ListDraraRex draraRex, String vtmKey) {
        saveDraraRex(draraRex, vtmKey);
    }

    /**
     * Сохранить в кэш требования для указанной ВТМ.
     */
    @Override
    public void setRequirements(ListRequirements requirements, String vtmKey) {
        saveRequirements(requirements, vtmKey);
    }

    /**
     * Возвращает настройки из кэша для указанной ВТМ.
     */
    @Override
    public Customization getCustomization(String vtmKey) {
        return loadCustomization(vtmKey);
    }

    /**
     * очистка файлов кэша.
     */
    public void deleteCacheFiles(String vtmKey) {
        // Removes the requirements, crew group, taxi info, options and group files for the key.
        // Bundled assets are not touched, so later loads for that key fall back to them if they
        // exist.
        String fileName = getRequirementsFileName(vtmKey);
        File file = new File(ObsavanApplication.instance().getFilesDir(), fileName);
        if (file.exists())
            file.delete();
        fileName = getCrewGroupsFileName(vtmKey);
        file = new File(ObsavanApplication.instance().getFilesDir(), fileName);
        if (file.exists())
            file.delete();
        fileName = getTaxiInfoFileName(vtmKey);
        file = new File(ObsavanApplication.instance().getFilesDir(), fileName);
        if (file.exists())
            file.delete();
        fileName = getOptionsFileName(vtmKey);
        file = new File(ObsavanApplication.instance().getFilesDir(), fileName);
        if (file.exists())
            file.delete();
        fileName = getGroupFileName(vtmKey);
        file = new File(ObsavanApplication.instance().getFilesDir(), fileName);
        if (file.exists())
            file.delete();
    }

    /**
     * Reads the group file, or the asset of the same name, and parses it; no cache type is set on
     * the result.
     */
    public VtmGroupInfo loadVtmGroup(String vtmKey) {
        JsonObject jsonObject = readJson(getGroupFileName(vtmKey));
        return parser.parseVtmGroupInfo(jsonObject);
    }
}
