package app.renvino;

/**
 * What the bundles history screen shows: the list of bundles or one bundle's detail.
 */
public enum BundlesDisplayType {
    BUNDLES_LIST,
    BUNDLE_DETAIL
}
