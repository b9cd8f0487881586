/*
 * A concrete subclass that lets this package build a SimpleSearchResult. It only forwards its
 * results and errors, either of which may be null, to the parent constructor.
 */
package net.welsarel.mc.watchfox.userinterface;

import net.welsarel.mc.watchfox.api.NumberedSimpleEvent;
import net.welsarel.mc.watchfox.api.SimpleSearchResult;

import org.jetbrains.annotations.Nullable;

public class SimpleSearchResultImp extends SimpleSearchResult {
    public SimpleSearchResultImp(@Nullable NumberedSimpleEvent[] newresults, @Nullable String[] newerrors) {
        super(newresults, newerrors);
    }
}
