/*
 * Builds, without sending, POST Graph requests to me/staging_resources that upload an image under
 * the "file" parameter. A file Uri is opened as a read-only descriptor through
 * createStagingResourceFromFile, while a content Uri is wrapped as it is. Both paths label the
 * upload image/png whatever the real content is. The caller executes the returned request and gets
 * the response through the given callback.
 */
package app.staging

import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.internal.Utility
import java.io.File
import java.io.FileNotFoundException
import com.facebook.FacebookException
import com.facebook.HttpMethod

object StagingResourceHelper {
    /**
     * Creates a Graph Request which uploads the image and returns a URI which can be used in a
     * shared link
     */
    @Throws(FileNotFoundException::class)
    @JvmStatic
    fun createStagingResource(
        accessToken: AccessToken?,
        imageUri: Uri,
        callback: GraphRequest.Callback?
    ): GraphRequest {
        // A file Uri with a null path fails this check, falls through the content check and ends
        // in the exception below.
        val path = imageUri.getPath()
        if (Utility.isFileUri(imageUri) && path != null) {
            return createStagingResourceFromFile(accessToken, File(path), callback)
        } else if (Utility.isContentUri(imageUri)) {
            // The content Uri itself is wrapped, not opened here, so this branch does not raise
            // FileNotFoundException.
            val resourceWithMimeType =
                GraphRequest.ParcelableResourceWithMimeType(imageUri, MIME_TYPE_PNG)

            val parameters =
                Bundle(1)
            parameters.putParcelable("file", resourceWithMimeType)

            return GraphRequest(
                accessToken,
                STAGING_RESOURCES_ENDPOINT,
                parameters,
                HttpMethod.POST,
                callback
            )
        } else {
            // Thrown for any Uri that passes neither Utility check.
            throw FacebookException("The image Uri must be either a file:// or content:// Uri")
        }
    }

    /**
     * ParcelFileDescriptor.open throws FileNotFoundException for a file that cannot be opened, and
     * it propagates to the caller as declared.
     */
    @Throws(FileNotFoundException::class)
    @JvmStatic
    fun createStagingResourceFromFile(
        accessToken: AccessToken?,
        file: File?,
        callback: GraphRequest.Callback?
    ): GraphRequest {
        val fileDescriptor =
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val resourceWithMimeType =
            GraphRequest.ParcelableResourceWithMimeType(
                fileDescriptor,
                MIME_TYPE_PNG
            )

        val parameters =
            Bundle(1)
        parameters.putParcelable("file", resourceWithMimeType)

        return GraphRequest(
            accessToken,
            STAGING_RESOURCES_ENDPOINT,
            parameters,
            HttpMethod.POST,
            callback
        );
    }

    /**
     * A relative Graph path for the current user, resolved against the Graph API host when the
     * request is sent.
     */
    private const val STAGING_RESOURCES_ENDPOINT = "me/staging_resources"
    private const val MIME_TYPE_PNG = "image/png"
}
