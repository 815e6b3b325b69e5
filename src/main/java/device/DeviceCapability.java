/*
 * Gives named yes/no device checks, each built from Condition trees evaluated against one
 * DeviceInfo. The rule fields are built once per instance, while most check methods build a fresh
 * filter on every call. The DeviceInfo is held in a static field, so every instance evaluates
 * against the one passed to the most recent constructor. The methods after the upgrade-step marker
 * add no logic of their own; each delegates to a rule field or an earlier check.
 */
package device;

import com.solsalia.callrecordercore.AppSettings;

/**
 * Named device checks built from Condition filters. Every comparison string comes from
 * AppSettings.parseRot13Prefix rather than a literal.
 */
public class DeviceCapability {

    /**
     * Static but assigned through this in the constructor, so building a second DeviceCapability
     * changes what all existing instances test. Until the first constructor runs it is null; only
     * MinSdkFilter, which ignores its argument, still works then.
     */
    private static DeviceInfo deviceInfo;

    /**
     * The same brand is tested with two SDK minimums: on SDK 22 modeOn22Plus matches and
     * modeOn23Plus does not.
     */
    private Condition modeOn22Plus = new AndFilter(new MinSdkFilter(22), new BrandEqualsFilter(AppSettings.parseRot13Prefix("FNZFHATO_NTO_MODE", 7)));
    private Condition modeOn23Plus = new AndFilter(new MinSdkFilter(23), new BrandEqualsFilter(AppSettings.parseRot13Prefix("FNZFHATO_NTO_MODE", 7)));
    private Condition modeOn21Plus = new AndFilter(new MinSdkFilter(21), new BrandEqualsFilter(AppSettings.parseRot13Prefix("UHNJRVTO_NTO_MODE", 6)));

    /**
     * Matches when either of two brands is running SDK 21 or higher.
     */
    private Condition localAudioRule = new AnyOfFilter(
            new AndFilter(new BrandEqualsFilter(AppSettings.parseRot13Prefix("Ytres_Action_On_Port", 3)), new MinSdkFilter(21)),
            new AndFilter(new BrandEqualsFilter(AppSettings.parseRot13Prefix("BarCyhf_MODE", 7)), new MinSdkFilter(21))
    );

    /**
     * Matches a brand on SDK 21 or higher, or the modeOn23Plus case. Field initializers run in
     * declaration order, so modeOn23Plus must stay declared above this line; otherwise null is
     * stored here and matching throws.
     */
    private Condition launchRule = new AnyOfFilter(
            new AndFilter(new BrandEqualsFilter(AppSettings.parseRot13Prefix("UGPTE_ONTO_DEVICE_LAUNCH", 3)), new MinSdkFilter(21)),
            modeOn23Plus
    );
    private Condition audioRule = new AnyOfFilter(
            new AndFilter(new BrandEqualsFilter(AppSettings.parseRot13Prefix("UGPTF_AUDIO_MODE", 3)), new MinSdkFilter(21)),
            modeOn23Plus
    );
    /**
     * An AnyOfFilter with a single branch, so it behaves like its one AndFilter: a brand on SDK 21
     * or higher.
     */
    private Condition connectionRule = new AnyOfFilter(
            new AndFilter(new BrandEqualsFilter(AppSettings.parseRot13Prefix("UGPTS_CONNECTION_METHOD", 3)), new MinSdkFilter(21))
    );

    public DeviceCapability(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * The filter is rebuilt on every call, and AppSettings.parseRot13Prefix runs again for both
     * texts each time.
     */
    public boolean isArchAudioMode() {
        Condition namedFilter = new ArchContainsFilter(AppSettings.parseRot13Prefix("NEZGNEN_AUDIO_MODE", 3),
                AppSettings.parseRot13Prefix("NEPUNEN_AUDIO_MODE", 4));
        return namedFilter.matches(deviceInfo);
    }

    public boolean isManufacturerConnection() {
        Condition namedFilter = new ManufacturerFilter(AppSettings.parseRot13Prefix("NFHFEBYN_CONNECTION_DEVICE_LAUNCH", 4));
        return namedFilter.matches(deviceInfo);
    }

    public boolean isManufacturerOnto() {
        Condition namedFilter = new ManufacturerFilter(AppSettings.parseRot13Prefix("TBBTYRBYN_ONTO_DEVICE_LAUNCH", 6));
        return namedFilter.matches(deviceInfo);
    }

    public boolean isManufacturerConnectionMethod() {
        Condition namedFilter = new ManufacturerFilter(AppSettings.parseRot13Prefix("UGPTS_CONNECTION_METHOD", 3));
        return namedFilter.matches(deviceInfo);
    }

    public boolean isManufacturerMode() {
        Condition namedFilter = new ManufacturerFilter(AppSettings.parseRot13Prefix("UHNJRVTO_NTO_MODE", 6));
        return namedFilter.matches(deviceInfo);
    }

    /**
     * Despite the name, both the manufacturer and the hardware must match exactly, since the two
     * filters are joined with AndFilter.
     */
    public boolean isConnectionOrBrand() {
        Condition namedFilter = new AndFilter(new ManufacturerFilter(AppSettings.parseRot13Prefix("UHNJRV_CONNECTION_DEVICE_LAUNCH", 6)), new HardwareFilter(AppSettings.parseRot13Prefix("UV365045_CONNECTION_METHOD", 6)));
        return namedFilter.matches(deviceInfo);
    }

    public boolean isManufacturerOntoLaunch() {
        Condition namedFilter = new ManufacturerFilter(AppSettings.parseRot13Prefix("YTRFHATN_ONTO_DEVICE_LAUNCH", 3));
        return namedFilter.matches(deviceInfo);
    }

    /**
     * Calls containsHardware rather than matches, so a substring of Build.HARDWARE is enough, not
     * full equality.
     */
    public boolean isHardwareAudioMode() {
        HardwareFilter hardware = new HardwareFilter(AppSettings.parseRot13Prefix("ZGkflht_AUDIO_MODE", 2));
        return hardware.containsHardware(deviceInfo);
    }

    /**
     * MinSdkFilter reads Build.VERSION.SDK_INT directly, so the result does not depend on which
     * DeviceInfo is stored.
     */
    public boolean isSdkAtLeast14() {
        Condition namedFilter = new MinSdkFilter(14);
        return namedFilter.matches(deviceInfo);
    }

    public boolean isDeviceMode() {
        // DeviceEqualsFilter compares with plain equals, so unlike the other filters this check is
        // case-sensitive.
        Condition namedFilter = new DeviceEqualsFilter(AppSettings.parseRot13Prefix("gurnty_mode", 4));
        return namedFilter.matches(deviceInfo);
    }

    public boolean isManufacturerOnto2() {
        Condition namedFilter = new ManufacturerFilter(AppSettings.parseRot13Prefix("ZBGBEBYN_ONTO_DEVICE_LAUNCH", 8));
        return namedFilter.matches(deviceInfo);
    }

    public boolean isManufacturerOnto3() {
        Condition namedFilter = new ManufacturerFilter(AppSettings.parseRot13Prefix("BARCYHFYN_ONTO_DEVICE_LAUNCH", 7));
        return namedFilter.matches(deviceInfo);
    }

    public boolean isManufacturerConnection2() {
        Condition namedFilter = new ManufacturerFilter(AppSettings.parseRot13Prefix("BCCBVLN_CONNECTION_DEVICE_LAUNCH", 4));
        return namedFilter.matches(deviceInfo);
    }

    public boolean isHardwareConnection() {
        Condition namedFilter = new HardwareFilter(AppSettings.parseRot13Prefix("DPBZX_CONNECTION_METHOD", 4));
        return namedFilter.matches(deviceInfo);
    }

    /**
     * Evaluates the single-branch connectionRule field that was built at construction.
     */
    public boolean matchesConnectionRule() {
        return connectionRule.matches(deviceInfo);
    }

    public boolean isManufacturerOnto4() {
        Condition namedFilter = new ManufacturerFilter(AppSettings.parseRot13Prefix("FNZFHATN_ONTO_DEVICE_LAUNCH", 7));
        return namedFilter.matches(deviceInfo);
    }

    /**
     * Evaluates modeOn22Plus, not the launchRule field; launchRule is read only by
     * needsPresetReset.
     */
    public boolean matchesLaunchRule() {
        return modeOn22Plus.matches(deviceInfo);
    }
    public boolean matchesAudioModeRule() {
        // Evaluates modeOn23Plus on its own, without the other brand branch that launchRule and
        // audioRule add.
        return modeOn23Plus.matches(deviceInfo);
    }

    public boolean isManufacturerOnto5() {
        Condition namedFilter = new ManufacturerFilter(AppSettings.parseRot13Prefix("FBALEBYN_ONTO_DEVICE_LAUNCH", 4));
        return namedFilter.matches(deviceInfo);
    }

    public boolean isManufacturerConnection3() {
        Condition namedFilter = new ManufacturerFilter(AppSettings.parseRot13Prefix("KVNBZVLN_CONNECTION_DEVICE_LAUNCH", 6));
        return namedFilter.matches(deviceInfo);
    }

    /**
     * Uses the same encoded text as isManufacturerOnto, but compares it with Build.BRAND instead
     * of Build.MANUFACTURER.
     */
    public boolean isBrandOnto2() { // brand check
        Condition namedFilter = new BrandEqualsFilter(AppSettings.parseRot13Prefix("TBBTYRBYN_ONTO_DEVICE_LAUNCH", 6));
        return namedFilter.matches(deviceInfo);
    }

    // Checks named by the database upgrade steps; each is one of the rules above.

    /**
     * The brand whose model strings the upgrade steps test (same encoded prefix), from SDK 23.
     */
    public boolean isAudioModeDevice() {
        return matchesAudioModeRule();
    }

    public boolean needsAudioSourceUpdate() {
        // The result is true for either branch: the brand in audioRule on SDK 21 or higher, or the
        // modeOn23Plus case.
        return audioRule.matches(deviceInfo);
    }

    public boolean needsAudioSettingsReset() {
        return localAudioRule.matches(deviceInfo);
    }

    public boolean needsMicSourceReset() {
        // Requires SDK 21 or higher together with the brand encoded in modeOn21Plus.
        return modeOn21Plus.matches(deviceInfo);
    }

    public boolean needsPresetReset() {
        // Unlike needsPresetResetOnUpgrade, this uses launchRule, so it also covers the extra
        // brand on SDK 21 or higher.
        return launchRule.matches(deviceInfo);
    }

    public boolean needsPresetResetOnUpgrade() {
        // Resolves to modeOn22Plus through matchesLaunchRule.
        return matchesLaunchRule();
    }

    public boolean needsMarshmallowPresetReset() {
        // Resolves to a substring test on the hardware name, not an exact match.
        return isHardwareAudioMode();
    }

    public boolean supportsNougatMr1Presets() {
        // Resolves to an SDK check against level 14 only.
        return isSdkAtLeast14();
    }

    public boolean needsNougatMr1PresetReset() {
        return matchesConnectionRule();
    }

    /**
     * The manufacturers AppSettings.needsAutoStartCheck names for battery and auto-start limits.
     */
    public boolean needsBatteryOptimizationReset() {
        // Evaluated left to right with short-circuit OR, so the later manufacturer filters are
        // built only when the earlier ones fail.
        return isManufacturerConnection3() || isManufacturerOnto4() || isManufacturerConnection2() || isManufacturerMode();
    }

    public boolean isPresetMigrationExcluded() {
        // Resolves to the architecture substring test in isArchAudioMode.
        return isArchAudioMode();
    }

    public boolean needsPresetsOnApi27() {
        // Resolves to a case-insensitive manufacturer comparison against one encoded name.
        return isManufacturerOnto5();
    }


}
