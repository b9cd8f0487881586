/*
 * Holds one search's parameters, matched events and error messages, and converts them into the
 * API's SimpleSearchResult form.
 */
package net.welsarel.mc.watchfox.userinterface;

import net.welsarel.mc.watchfox.api.NumberedSimpleEvent;
import net.welsarel.mc.watchfox.api.SimpleSearchResult;
import net.welsarel.mc.watchfox.database.SearchParameters;
import net.welsarel.mc.watchfox.database.WatchFoxEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SearchResult {
    public SearchResult(@Nullable SearchParameters nparams, @Nullable WatchFoxEvent[] nresults, @Nullable String[] nerrors) {
        this.params = nparams;
        this.results = nresults;
        this.errors = nerrors;
    }
    public final SearchParameters params;
    public final WatchFoxEvent[] results;
    public final String[] errors;
    @NotNull
    public SimpleSearchResult getSSR() {
        // Events are converted in index order, so each numbered entry lines up with the event at
        // the same position in results.
        NumberedSimpleEvent[] nseResults;
        if(this.results != null) {
            nseResults = new NumberedSimpleEvent[this.results.length];
            for(int i = 0; i < this.results.length; i++) {
                nseResults[i] = this.results[i].getNumberedSimpleEvent();
            }
        } else {
            // A null results array stays null rather than becoming an empty array, so API callers
            // can tell "no results array" apart from zero matches.
            nseResults = null;
        }
        SimpleSearchResultImp imp = new SimpleSearchResultImp(nseResults, errors);
        if (imp == null)
            throw new IllegalStateException(
                    "@NotNull method net/welsarel/mc/watchfox/userinterface/SearchResult.getSSR must not return null");
        return imp;

    }
}
