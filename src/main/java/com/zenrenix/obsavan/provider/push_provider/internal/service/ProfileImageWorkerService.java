/*
 * Reconciles the local profile image (profile.jpg in app storage) with the photo time and hash
 * reported for a list of clients. Depending on the case it uploads the local file, downloads the
 * server photo, or sends an empty photo. start serializes the clients into the intent, and
 * handleIntent reads them back and picks one branch from hasPhotoData, hasSamePhoto,
 * allPhotosDeleted and whether the file exists. The last known photo time and hash are kept
 * through ClientInfoManager's saveAccessToken and saveRefreshToken, and the branches compare
 * against them. Each network path is an RxJava chain added to disposables, and each of its
 * subscribe handlers ends with stopSelf.
 */
package com.zenrenix.obsavan.provider.push_provider.internal.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BaseBundle;
import android.os.IBinder;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientPhoto;
import com.zenrenix.obsavan.utils.ArrayUtils;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.File;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.ordertime.OrderTimeManager;

import logging.ErrorLogger;

import clientinfo.ClientInfoManager;

import media.MediaContentProvider;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class ProfileImageWorkerService extends Service {
    /**
     * Collects the subscriptions made by clearPhoto, updatePhoto, loadClientPhoto and uploadFile.
     * onDestroy disposes it and then sets it to null, so those methods must run before the service
     * is destroyed.
     */
    public CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Pattern for every photo time parsed or formatted here: fourteen digits running from year to
     * second, with no separators.
     */
    public final String timeFormat = "yyyyMMddHHmmss";
    /**
     * Scratch file that buildPhoto writes, hashes and deletes within a single call.
     */
    public final String tempFileName = "profileTemp.jpg";
    /**
     * Set by uploadFile's chain through setClientPhoto once the photo is built, so applyPhotoTime
     * can later read the time it carried.
     */
    public ClientPhoto clientPhoto;

    /**
     * The list travels as one JSON string under the "clients" extra, which readClients parses
     * back.
     */
    public static void start(Context context, List<ClientInfo> clients) {
        Intent intent = new Intent(context, ProfileImageWorkerService.class);

        Gson gson = new Gson();
        String clientsJson = gson.toJson(clients);
        intent.putExtra("clients", clientsJson);

        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        // The null check matters because this method nulls the field after disposing it.
        if (disposables != null) {
            disposables.dispose();
            disposables = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        handleIntent(intent);
        // Not sticky, so after the process is killed the system does not restart the service just
        // to deliver a null intent.
        return START_NOT_STICKY;
    }

    /**
     * The four branches cannot overlap: the first needs no complete photo data, and the other
     * three need some. Among those three, hasSamePhoto and the presence of the file split them
     * further. If no branch matches, nothing starts and the service does not stop itself.
     */
    public final void handleIntent(Intent intent) {
        ClientInfoManager clientManager = ClientInfoManager.getInstance();

        File photoFile = getProfileFile();
        List<ClientInfo> clients = readClients(intent);
        ClientInfo clientInfo = clientManager.getClientInfo();

        String photoTime = null;

        if (!ArrayUtils.isNullOrEmpty(clients) && photoFile != null && !hasPhotoData(clients)) {
            // локальный файл есть, а у клиентов данных о фото нет
            if (allPhotosDeleted(clients)) {
                // Here the access token slot holds the last saved photo time, as the
                // saveAccessToken calls below show.
                String savedPhotoTime = clientManager.getAccessToken();
                if (clientInfo != null) {
                    photoTime = clientInfo.getPhotoTime();
                }
                // Both times are the server's, so both go through toServerTime. A missing or
                // unparseable value on either side becomes the current time.
                Date oldDate = parseDate(savedPhotoTime, true);
                Date newDate = parseDate(photoTime, true);

                // A newer client time deletes the local file, clears cached and session data,
                // records the new time and stops. An older one uploads the local file. Equal times
                // start nothing and leave the service running.
                if (newDate.after(oldDate)) {
                    photoFile.delete();
                    clientManager.clearCache();
                    clientManager.clearSessionData();
                    clientManager.saveAccessToken(photoTime);
                    stopSelf();
                } else if (newDate.before(oldDate)) {
                    uploadFile(photoFile);
                }
            } else {
                // Not every client is flagged deleted, so the local file is treated as the current
                // photo and pushed to the server.
                uploadFile(photoFile);
            }
        } else if (!ArrayUtils.isNullOrEmpty(clients) && photoFile == null && hasPhotoData(clients) && hasSamePhoto(clients)) {
            // локального файла нет, у всех клиентов одно и то же фото
            if (!clientManager.isProfilePhotoMissing()) {
                loadClientPhoto(clientInfo);
            } else {
                clearPhoto();
            }
        } else if (!ArrayUtils.isNullOrEmpty(clients) && hasPhotoData(clients) && !hasSamePhoto(clients)) {
            // у клиентов разные фото, берём самое свежее
            String savedPhotoTime = clientManager.getAccessToken();
            // The branch's condition ensures at least one client has data, but pickLatestPhoto may
            // still pick one whose time is empty. In that case the guard below skips all work.
            ClientPhoto newPhoto = pickLatestPhoto(clients);

            if (newPhoto != null && newPhoto.getClientPhotoTime() != null && !newPhoto.getClientPhotoTime().isEmpty()) {
                // Only a saved time that is present and non-empty reaches the hash comparison. A
                // null or empty saved time goes straight to updatePhoto.
                if (savedPhotoTime != null && !savedPhotoTime.isEmpty()) {
                    // The refresh token slot holds the last saved photo hash. When it equals the
                    // current client's hash, updatePhoto runs without any time comparison.
                    if (!clientManager.getRefreshToken().equalsIgnoreCase(clientInfo != null ? clientInfo.getPhotoHash() : "")) {
                        Date oldDate = parseDate(savedPhotoTime, true);
                        Date newDate = parseDate(newPhoto.getClientPhotoTime(), true);

                        // Equal times start nothing. An older client time uploads the local file
                        // only if one exists, because this branch does not require it.
                        if (newDate.after(oldDate)) {
                            updatePhoto(newPhoto);
                        } else if (newDate.before(oldDate) && photoFile != null) {
                            uploadFile(photoFile);
                        }
                    } else {
                        updatePhoto(newPhoto);
                    }
                } else {
                    updatePhoto(newPhoto);
                }
            }
        } else if (!ArrayUtils.isNullOrEmpty(clients) && photoFile != null && hasPhotoData(clients) && hasSamePhoto(clients)
                && !clientManager.getRefreshToken().equalsIgnoreCase(clientInfo != null ? clientInfo.getPhotoHash() : "")) {
            // фото у клиентов одинаковое, но хеш отличается от сохранённого
            String newPhotoTime = clientInfo != null ? clientInfo.getPhotoTime() : photoTime;
            String savedPhotoTime = clientManager.getAccessToken();
            Date newDate = parseDate(newPhotoTime, true);
            Date oldDate = parseDate(savedPhotoTime, true);

            // As in the other branches, equal times leave the service running with nothing
            // started.
            if (newDate.after(oldDate)) {
                loadClientPhoto(clientInfo);
            } else if (newDate.before(oldDate)) {
                uploadFile(photoFile);
            }
        }
    }

    public final List<ClientInfo> readClients(Intent intent) {
        // A null result is handled by handleIntent's isNullOrEmpty checks, so every branch is
        // skipped.
        if (intent == null) return null;

        BaseBundle extras = intent.getExtras();
        if (extras == null) return null;

        String str = extras.getString("clients");

        if (str == null || str.isEmpty()) return null;

        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic ArrayList<ClientInfo> type, so Gson
        // builds ClientInfo elements rather than generic maps.
        Type listType = new TypeToken<ArrayList<ClientInfo>>() {
        }.getType();

        return gson.fromJson(str, listType);
    }

    /**
     * The first non-null client seeds the result. A later client replaces it only if its time is
     * strictly later, so on a tie the earlier client stays. The result carries the id, hash and
     * time but no image data, and is null when the list is empty or holds only nulls.
     */
    public final ClientPhoto pickLatestPhoto(List<ClientInfo> clients) {
        ClientPhoto latest = null;

        if (ArrayUtils.isNullOrEmpty(clients)) return latest;

        for (ClientInfo item : clients) {

            if (item == null) continue;

            if (latest == null) {
                latest = new ClientPhoto();
                latest.setClientId(item.getId());
                latest.setClientPhotoHash(item.getPhotoHash());
                latest.setClientPhotoTime(item.getPhotoTime());
                continue;
            }

            String latestTime = latest.getClientPhotoTime();
            String newTime = item.getPhotoTime();

            // A missing or unparseable time is compared as the current moment, because that is
            // what parseDate returns for it.
            Date latestDate = parseDate(latestTime, true);
            Date newDate = parseDate(newTime, true);

            boolean isNewLatest = newDate.after(latestDate);

            if (isNewLatest) {
                latest = new ClientPhoto();
                latest.setClientId(item.getId());
                latest.setClientPhotoHash(item.getPhotoHash());
                latest.setClientPhotoTime(item.getPhotoTime());
            }

        }

        return latest;
    }

    /**
     * Returns null when profile.jpg is absent or is a directory, and handleIntent reads null as
     * "no local photo".
     */
    public final File getProfileFile() {
        File tmpFile = new File(ObsavanApplication.getApplication().getFilesDir(), "profile.jpg");
        if (tmpFile.exists() && tmpFile.isFile()) {
            return tmpFile;
        } else {
            return null;
        }
    }

    /**
     * Decodes the file, re-encodes it, writes it to the scratch file to hash it, stores that hash
     * via saveRefreshToken, then deletes the scratch file. The hash is saved before any upload
     * happens. The returned photo carries the base64 image, that hash and the current time
     * truncated by normalizeTime.
     */
    public final ClientPhoto buildPhoto(File tmpFile) {
        MediaContentProvider mediaContentProvider = MediaContentProvider.getInstance();
        ClientInfoManager clientManager = ClientInfoManager.getInstance();
        OrderTimeManager orderTimeManager = OrderTimeManager.getInstance();

        Bitmap bitmap = mediaContentProvider.decodeBitmap(tmpFile.getPath());

        if (bitmap != null) {
            double size = mediaContentProvider.getFileSize(tmpFile.getPath());
            double maxSize = clientManager.getMaxPhotoSize();

            // The multiplication treats the stored maximum as megabytes. For example, a maximum of
            // 2.0 gives a target of 2 * 1024 * 1024 = 2097152 bytes.
            if (size > maxSize) {
                int targetSizeInBytes = (int) (maxSize * 1024 * 1024); // MB to bytes
                bitmap = mediaContentProvider.compressBitmap(bitmap, targetSizeInBytes);

                String base64 = mediaContentProvider.toBase64(bitmap);
                File newTempFile = new File(ObsavanApplication.getApplication().getFilesDir(), tempFileName);

                // удаляем временный файл, если существует
                mediaContentProvider.deleteFile(newTempFile);

                // сохраняем временный файл
                mediaContentProvider.saveBitmap(newTempFile.getAbsolutePath(), bitmap);

                // The hash describes the re-encoded bitmap as saved, not the original profile.jpg.
                String clientPhotoHash = mediaContentProvider.getFileHash(newTempFile);

                clientManager.saveRefreshToken(clientPhotoHash);

                // удаляем временный файл
                mediaContentProvider.deleteFile(newTempFile);

                ClientPhoto clientPhoto = new ClientPhoto();
                clientPhoto.setClientPhoto(base64);
                clientPhoto.setClientPhotoHash(clientPhotoHash);

                Date dt = orderTimeManager.toLocalTime(new Date());
                String timeStr = orderTimeManager.formatDate(dt, timeFormat);
                clientPhoto.setClientPhotoTime(timeStr);

                // normalizeTime re-parses this local-time string without server conversion and
                // cuts it to the start of the day.
                return normalizeTime(clientPhoto);
            } else {
                // Below the limit, the current size itself is the compression target.
                bitmap = mediaContentProvider.compressBitmap(bitmap, (int) size);

                String base64 = mediaContentProvider.toBase64(bitmap);
                File newTempFile = new File(ObsavanApplication.getApplication().getFilesDir(), tempFileName);

                // удаляем временный файл, если существует
                mediaContentProvider.deleteFile(newTempFile);

                // сохраняем временный файл
                mediaContentProvider.saveBitmap(newTempFile.getAbsolutePath(), bitmap);

                String clientPhotoHash = mediaContentProvider.getFileHash(newTempFile);

                clientManager.saveRefreshToken(clientPhotoHash);

                // удаляем временный файл
                mediaContentProvider.deleteFile(newTempFile);

                ClientPhoto clientPhoto = new ClientPhoto();
                clientPhoto.setClientPhoto(base64);
                clientPhoto.setClientPhotoHash(clientPhotoHash);

                Date dt = orderTimeManager.toLocalTime(new Date());
                String timeStr = orderTimeManager.formatDate(dt, timeFormat);
                clientPhoto.setClientPhotoTime(timeStr);

                return normalizeTime(clientPhoto);
            }
        }

        // Returned when decoding fails. uploadFile still uploads this empty photo and then saves
        // the current time.
        return new ClientPhoto();
    }

    /**
     * buildPhoto runs inside the lambda handed to Single.p, not at the moment this method is called.
     */
    public final Single preparePhoto(File file) {
        // Because the work is deferred, uploadFile's subscribeOn(Schedulers.io()) moves decoding,
        // compression and hashing off the main thread.
        return Single.fromCallable(() -> loadPhotoFile(file));
    }

    /**
     * One non-null client with both a non-empty time and a non-empty hash is enough to return
     * true.
     */
    public final boolean hasPhotoData(List<ClientInfo> clients) {
        if (ArrayUtils.isNullOrEmpty(clients)) return false;

        for (ClientInfo item : clients) {
            if (item == null) continue;
            if (item.getPhotoTime() == null || item.getPhotoTime().isEmpty()) continue;
            if (item.getPhotoHash() == null || item.getPhotoHash().isEmpty()) continue;

            return true;
        }

        return false;
    }

    public final boolean hasSamePhoto(List<ClientInfo> clients) {
        if (ArrayUtils.isNullOrEmpty(clients)) return false;

        String latestPhotoTime = null;
        String latestPhotoHash = null;

        // A single client counts as "same photo" only if its time and hash are both non-empty.
        if (clients.size() == 1) {
            ClientInfo client = clients.get(0);

            return client != null
                    && client.getPhotoTime() != null && !client.getPhotoTime().isEmpty()
                    && client.getPhotoHash() != null && !client.getPhotoHash().isEmpty();
        }

        // Times and hashes are compared case-insensitively across non-null clients. A null value
        // is never made the reference: the next client's value takes its place. For example, times
        // [null, "A"] return true, while [null, "A", "B"] return false.
        for (ClientInfo item : clients) {
            if (item == null) continue;
            if (latestPhotoTime == null) {
                latestPhotoTime = item.getPhotoTime();
            } else {
                if (!latestPhotoTime.equalsIgnoreCase(item.getPhotoTime())) {
                    return false;
                }
            }

            if (latestPhotoHash == null) {
                latestPhotoHash = item.getPhotoHash();
            } else {
                if (!latestPhotoHash.equalsIgnoreCase(item.getPhotoHash())) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * The first element's flag is the reference, and any non-null client that differs makes the
     * result false. So the result is true only when all of them are deleted, and false both for a
     * mix and for none.
     */
    public final boolean allPhotosDeleted(List<ClientInfo> clients) {
        if (ArrayUtils.isNullOrEmpty(clients)) return false;

        boolean allDeleted = clients.get(0).isProfilePhotoDeleted();

        for (ClientInfo item : clients) {
            if (item == null) continue;
            if (allDeleted == item.isProfilePhotoDeleted()) continue;

            return false;
        }

        return allDeleted;
    }

    public final Date parseDate(String dateStr, boolean toServerTime) {
        if (dateStr == null || dateStr.isEmpty()) return new Date();

        // A fresh formatter per call keeps the non-thread-safe SimpleDateFormat from being shared
        // across the Rx threads. Locale.US fixes how digits are read.
        SimpleDateFormat sdf = new SimpleDateFormat(
                timeFormat,
                Locale.US
        );

        try {
            Date res = sdf.parse(dateStr);

            if (res != null) {
                // Comparisons pass true so both sides go through toServerTime. normalizeTime
                // passes false to keep the string's own clock.
                if (toServerTime) {
                    return OrderTimeManager.getInstance().toServerTime(res);
                } else {
                    return res;
                }
            }
        } catch (ParseException e) {
            // The error is only logged, and the method falls through to the current time.
            ErrorLogger.getInstance().logException(e);
        }

        // дату разобрать не удалось, берём текущее время
        return new Date();
    }

    /**
     * Replaces profile.jpg with the decoded base64 and records the photo's time and hash. If the
     * written file's hash differs case-insensitively from the expected one, the file is deleted
     * and logged, but the saved time and hash remain. A null hash keeps the file.
     */
    public final void writeProfileImage(ClientPhoto clientPhoto) {
        if (clientPhoto == null) return;

        ClientInfoManager clientManager = ClientInfoManager.getInstance();
        MediaContentProvider mediaContentProvider = MediaContentProvider.getInstance();

        String base64 = clientPhoto.getClientPhoto();

        if (base64 == null || base64.isEmpty()) return;

        File file = new File(ObsavanApplication.getApplication().getFilesDir(),"profile.jpg");

        if (file.exists()) file.delete();

        mediaContentProvider.writeBase64ToFile(base64, file.getAbsolutePath());

        String hash = mediaContentProvider.getFileHash(file);

        clientManager.saveAccessToken(clientPhoto.getClientPhotoTime());
        clientManager.saveRefreshToken(clientPhoto.getClientPhotoHash());

        if (hash != null && !hash.equalsIgnoreCase(clientPhoto.getClientPhotoHash())) {
            file.delete();
            ErrorLogger.getInstance().logMessage(getClass(), "profile image hash error");
        }
    }

    /**
     * Start of the given day, or of today for null. clearPhoto and updatePhoto's fallback time use
     * it.
     */
    public final Date convertDate(Date dateTime) {
        OrderTimeManager orderTimeManager = OrderTimeManager.getInstance();

        if (dateTime != null) {
            return orderTimeManager.startOfDay(dateTime);
        } else {
            return orderTimeManager.startOfDay(new Date());
        }
    }

    /**
     * Uploads a photo with empty image and hash and today's start-of-day time, passing true as
     * updatePhoto does. On success it clears cached and session data without looking at the
     * returned status.
     */
    public final void clearPhoto() {
        ClientInfoManager clientManager = ClientInfoManager.getInstance();

        ClientPhoto clientPhoto = new ClientPhoto();
        clientPhoto.setClientPhotoHash("");
        clientPhoto.setClientPhoto("");
        clientPhoto.setClientPhotoTime(OrderTimeManager.getInstance().formatDate(convertDate(new Date()), timeFormat));

        // The time is already at the start of the day, so this re-parse and truncation leaves it
        // unchanged.
        clientPhoto = normalizeTime(clientPhoto);

        Disposable disposable = clientManager.uploadClientPhoto(clientPhoto, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(status -> onPhotoCleared(clientManager, (Boolean) status), throwable -> onError((Throwable) throwable));

        disposables.add(disposable);
    }

    /**
     * Sends only the hash and time: the image field is blanked on the caller's object, and a
     * missing time falls back to the start of today. It then fetches the photo by client id,
     * writes it to disk on the io thread, and on the main thread saves the hash and time captured
     * before the upload, not those of the fetched photo.
     */
    public final void updatePhoto(ClientPhoto clientPhoto) {
        OrderTimeManager orderTimeManager = OrderTimeManager.getInstance();

        // бэкапим данные
        String clientPhotoHash = clientPhoto.getClientPhotoHash();
        String clientPhotoTime = null;

        if (clientPhoto.getClientPhotoTime() != null && !clientPhoto.getClientPhotoTime().isEmpty()) {
            clientPhotoTime = clientPhoto.getClientPhotoTime();
        } else {
            Date dt = convertDate(new Date());
            clientPhotoTime = orderTimeManager.formatDate(dt, timeFormat);
        }

        clientPhoto.setClientPhoto("");
        clientPhoto.setClientPhotoTime(clientPhotoTime);

        ClientInfoManager clientManager = ClientInfoManager.getInstance();

        // A separate, effectively final copy is needed because clientPhotoTime is reassigned above
        // and a lambda cannot capture it.
        String clientPhotoTimeTmp = clientPhotoTime;

        Disposable disposable = clientManager.uploadClientPhoto(clientPhoto, true)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(x -> loadClientInfo(clientManager, clientPhoto, (Boolean) x))
                .doOnSuccess(x -> onPhotoLoaded((ClientPhoto) x))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(x -> applyPhotoMeta(clientManager, clientPhotoHash, clientPhotoTimeTmp, (ClientPhoto) x),
                        throwable -> onUploadError((Throwable) throwable));

        disposables.add(disposable);
    }

    /**
     * Changes the object in place and returns the same instance. A null photo or an empty time
     * comes back untouched.
     */
    public final ClientPhoto normalizeTime(ClientPhoto clientPhoto) {
        OrderTimeManager orderTimeManager = OrderTimeManager.getInstance();

        if (clientPhoto != null && clientPhoto.getClientPhotoTime() != null && !clientPhoto.getClientPhotoTime().isEmpty()) {
            Date cdt = parseDate(clientPhoto.getClientPhotoTime(), false);
            cdt = orderTimeManager.startOfDay(cdt);
            String time = orderTimeManager.formatDate(cdt, timeFormat);
            clientPhoto.setClientPhotoTime(time);
        }

        return clientPhoto;
    }

    /**
     * The upload status passed in is ignored. Only the photo's client id chooses what to fetch.
     */
    public static SingleSource loadClientInfo(ClientInfoManager clientManager, ClientPhoto photo, Boolean x) {
        return clientManager.fetchClientPhoto(photo.getClientId());
    }

    public final void onUploadError(Throwable e) {
        ErrorLogger.getInstance().logException(e);
        stopSelf();
    }

    /**
     * The fetched photo argument is ignored. Only the values captured before the upload are saved.
     */
    public final void applyPhotoMeta(ClientInfoManager clientManager, String hash, String time, ClientPhoto clientPhoto) {
        clientManager.saveAccessToken(time);
        clientManager.saveRefreshToken(hash);
        stopSelf();
    }

    /**
     * Runs in doOnSuccess on the io thread, so the file is written before the main-thread handler
     * saves metadata. Photos that are invalid are skipped.
     */
    public final void onPhotoLoaded(ClientPhoto clientPhoto) {
        if (clientPhoto != null && clientPhoto.isValid()) {
            writeProfileImage(clientPhoto);
        }
    }

    public final void loadClientPhoto(ClientInfo clientInfo) {
        ClientInfoManager clientManager = ClientInfoManager.getInstance();

        // A null clientInfo makes the request use id 0.
        Disposable disposable = clientManager.fetchClientPhoto(clientInfo != null ? clientInfo.getId() : 0)
                .subscribeOn(Schedulers.io())
                .doOnSuccess(clientPhoto -> onPhotoLoaded((ClientPhoto) clientPhoto))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(clientPhoto -> applyClientInfoPhoto(clientManager, clientInfo, (ClientPhoto) clientPhoto),
                        throwable -> onInfoError(clientManager, (Throwable) throwable));

        disposables.add(disposable);
    }

    public final void onInfoError(ClientInfoManager clientManager, Throwable e) {
        clientManager.clearCache();
        ErrorLogger.getInstance().logException(e);
        stopSelf();
    }

    /**
     * Records the client's time and hash rather than the fetched photo's. Without a client it
     * falls back to the unnormalized current time and an empty hash.
     */
    public final void applyClientInfoPhoto(ClientInfoManager clientManager, ClientInfo clientInfo, ClientPhoto clientPhoto) {
        OrderTimeManager orderTimeManager = OrderTimeManager.getInstance();

        String emptyTime = orderTimeManager.formatDate(new Date(), timeFormat);
        String clientPhotoTime = (clientInfo != null ? clientInfo.getPhotoTime() : emptyTime);
        clientManager.saveAccessToken(clientPhotoTime);
        clientManager.saveRefreshToken((clientInfo != null ? clientInfo.getPhotoHash() : ""));
        stopSelf();
    }

    /**
     * Builds the photo from the file, keeps it in clientPhoto, uploads it with false as the second
     * argument, and then saves its time. The hash was already saved inside buildPhoto.
     */
    public final void uploadFile(File file) {
        ClientInfoManager clientManager = ClientInfoManager.getInstance();

        Disposable disposable = preparePhoto(file)
                .doOnSuccess(photo -> setClientPhoto((ClientPhoto) photo))
                .flatMap(photo -> savePhoto(clientManager, (ClientPhoto) photo))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(status -> applyPhotoTime(clientManager, (Boolean) status),
                        throwable -> onLoadError(clientManager, (Throwable) throwable));

        disposables.add(disposable);
    }

    public final void setClientPhoto(ClientPhoto x) {
        clientPhoto = x;
    }

    public static SingleSource savePhoto(ClientInfoManager clientManager, ClientPhoto photo) {
        return clientManager.uploadClientPhoto(photo, false);
    }

    /**
     * The upload status is ignored. The built photo's normalized time is saved, or the current
     * time if no photo was kept.
     */
    public final void applyPhotoTime(ClientInfoManager clientManager, Boolean status) {
        OrderTimeManager orderTimeManager = OrderTimeManager.getInstance();

        String clientPhotoTime = orderTimeManager.formatDate(new Date(), timeFormat);
        if (clientPhoto != null) {
            clientPhotoTime = clientPhoto.getClientPhotoTime();
        }
        clientManager.saveAccessToken(clientPhotoTime);
        stopSelf();
    }

    public final ClientPhoto loadPhotoFile(File file) {
        return buildPhoto(file);
    }

    public final void onLoadError(ClientInfoManager clientManager, Throwable e) {
        clientManager.clearCache();
        ErrorLogger.getInstance().logException(e);
        stopSelf();
    }

    /**
     * The status argument is ignored. Any successful emission clears both caches.
     */
    public final void onPhotoCleared(ClientInfoManager clientManager, Boolean s) {
        clientManager.clearCache();
        clientManager.clearSessionData();
        stopSelf();
    }

    public final void onError(Throwable throwable) {
        ErrorLogger.getInstance().logException(throwable);
        stopSelf();
    }
}
