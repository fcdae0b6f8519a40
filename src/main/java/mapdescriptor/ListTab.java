package mapdescriptor;

/**
 * The list tab selected beside the map (AbstractAddressMap.setSelectedListTab). No code names a
 * tab yet, so it declares no constants.
 */
public enum ListTab {
}
