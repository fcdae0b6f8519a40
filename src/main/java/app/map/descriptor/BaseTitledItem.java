/*
 * Empty abstract base; a concrete subclass must implement whatever ITitled declares.
 */
package app.map.descriptor;

import com.zenrenix.obsavan.utils.ITitled;

public abstract class BaseTitledItem implements ITitled {
}
