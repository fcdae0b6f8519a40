/*
 * Pairs the given MlKitContext with the object that zzss.zzb returns for "common"; both are fixed
 * at construction.
 */
package app.mlkit.common;

import com.google.android.gms.internal.mlkit_common.zzsh;
import com.google.android.gms.internal.mlkit_common.zzss;

import com.google.mlkit.common.sdkinternal.MlKitContext;

public final class MlKitCommonContext {

    public final MlKitContext dependencies;
    public final zzsh logger;

    public MlKitCommonContext(MlKitContext dependencies) {
        zzsh zzshZzb = zzss.zzb("common");
        this.dependencies = dependencies;
        this.logger = zzshZzb;
    }
}
