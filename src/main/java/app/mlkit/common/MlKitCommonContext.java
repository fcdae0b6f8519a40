package app.mlkit.common;

import com.google.android.gms.internal.mlkit_common.zzsh;
import com.google.android.gms.internal.mlkit_common.zzss;

import gc.i_2;

public final class MlKitCommonContext {

    public final i_2 dependencies;
    public final zzsh logger;

    public MlKitCommonContext(i_2 dependencies) {
        zzsh zzshZzb = zzss.zzb("common");
        this.dependencies = dependencies;
        this.logger = zzshZzb;
    }
}
