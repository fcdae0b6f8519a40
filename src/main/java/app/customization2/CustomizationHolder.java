/*
 * Holds the current Customization in memory, backed by DataStorage. Each non-null value is
 * published through a BehaviorProcessor, so late subscribers still get the latest one. The
 * constructor seeds both memory and the processor from storage. setCustomization updates memory
 * and emits, but writes nothing to storage; persisting is the separate static saveCustomization.
 */
package app.customization2;

import io.reactivex.rxjava3.processors.BehaviorProcessor;

import com.zenrenix.obsavan.provider.customization_provider.models.Customization;

import storage.DataStorage;

public class CustomizationHolder {
    public BehaviorProcessor subject = BehaviorProcessor.create();
    public Customization customization;

    public CustomizationHolder() {
        Customization customization = DataStorage.getInstance().getCurrentCustomization();
        this.customization = customization;
        if (customization != null) {
            this.subject.onNext(customization);
        }
    }

    public static void saveCustomization(Customization customization) {
        DataStorage.getInstance().setCurrentCustomization(customization);
    }

    /**
     * Clearing emits nothing, so subscribers keep holding the last published value.
     */
    public void clearCustomization() {
        DataStorage.getInstance().setCurrentCustomization(null);
        this.customization = null;
    }

    /**
     * A null in-memory value is lazily reloaded from storage without emitting on subject.
     */
    public Customization getCustomization() {
        if (customization == null) {
            customization = DataStorage.getInstance().getCurrentCustomization();
        }
        return customization;
    }

    public BehaviorProcessor getSubject() {
        return subject;
    }

    public void setCustomization(Customization customization) {
        this.customization = customization;
        if (this.customization != null) {
            this.subject.onNext(customization);
        }
    }
}
