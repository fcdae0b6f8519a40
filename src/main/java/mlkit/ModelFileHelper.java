/*
 * Holds the MlKitContext passed at construction, a shared logger and three package-name constants.
 * Each constant puts base, custom or translate into one pattern, giving for example
 * com.google.mlkit.base.models.
 */
package mlkit;

import com.google.android.gms.common.internal.GmsLogger;

import com.google.mlkit.common.sdkinternal.MlKitContext;

public class ModelFileHelper {

  public static final GmsLogger logger =
      new GmsLogger("ModelFileHelper", "");

  public static final String baseModelsPackage = String.format("com.google.mlkit.%s.models",
      "base");

  public static final String customModelsPackage =
      String.format("com.google.mlkit.%s.models", "custom");
  public static final String translateModelsPackage = String.format("com.google.mlkit.%s.models",
      "translate");

  public final MlKitContext mlKitContext;

  public ModelFileHelper(MlKitContext mlKitContext) {
    this.mlKitContext = mlKitContext;
  }

}
