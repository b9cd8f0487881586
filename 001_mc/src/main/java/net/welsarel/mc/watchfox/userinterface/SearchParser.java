/*
 * Turns command tokens into a SearchParameters query and runs it against the plugin database.
 * parse makes one pass over the tokens, filing each value under the most recent flag. It then
 * converts each category into include arrays and '!'-prefixed exclude arrays, resolving names
 * through the database helper, the server interfacer and the WorldEdit interfacer, and collecting
 * every problem as a message. performSearch runs a parsed query once. performSearchN searches
 * backwards from the current time in moving windows until it has N events or reaches a lower
 * bound. parseTime converts duration text such as 1h30 into milliseconds for the time flag.
 */
package net.welsarel.mc.watchfox.userinterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import net.welsarel.mc.watchfox.WatchFox;
import net.welsarel.mc.watchfox.api.util.APIUtil;
import net.welsarel.mc.watchfox.database.SearchParameters;
import net.welsarel.mc.watchfox.database.SearchParameters.DescriptiveEventtype;
import net.welsarel.mc.watchfox.database.SearchParameters.DescriptiveItemtype;
import net.welsarel.mc.watchfox.database.SearchParameters.ThreeDimCoord;
import net.welsarel.mc.watchfox.database.SearchParameters.TimeRange;
import net.welsarel.mc.watchfox.database.SearchParameters.TwoDimCoord;
import net.welsarel.mc.watchfox.database.WatchFoxEvent;
import net.welsarel.mc.watchfox.interfacer.WorldEditInterfacer;
import net.welsarel.mc.watchfox.util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every method is static and keeps no state of its own; shared services are reached through
 * WatchFox.instance.
 */
public class SearchParser {
    /**
     * Parses the tokens and calls the database's isolatedSearch once, but only when parsing
     * produced no messages. Otherwise it returns a SearchResult holding just those messages, with
     * null parameters and null results. The commander is passed on to parse, which uses it for
     * WorldEdit regions, the commander's world and online-player names.
     */
    public static SearchResult performSearch(@Nullable String commander, @NotNull String[] rawinput) {
        ParseResult parseResult = parse(commander, rawinput);
        if(parseResult.errors!=null) {
            return new SearchResult(null, null, parseResult.errors.toArray(new String[parseResult.errors.size()]));
        }
        return WatchFox.instance.db.isolatedSearch(parseResult.params);
    }
    
    /**
     * Returns up to N events, taking them from the newest time windows first, by searching a
     * window that slides back from the current time. Each round narrows the parsed query to the
     * window from lowpoint to highpoint, sorts and appends the hits, then widens or moves the
     * window based on how many hits it has so far. The loop ends when N are gathered, when the
     * window's lower edge has reached the bound, or when the database reports errors.
     */
    public static SearchResult performSearchN(@Nullable String commander, @NotNull String[] rawinput, int N) {
        ParseResult parseResult = parse(commander, rawinput);
        if(parseResult.errors!=null) {
            return new SearchResult(null, null, parseResult.errors.toArray(new String[parseResult.errors.size()]));
        }
        SearchParameters params = parseResult.params;
        long lbound;
        boolean whitetime;
        // timeranges holds start,end pairs, so only even indices are starts, and the lowest start
        // becomes the bound. Example: {100, 200, 50, 80} gives lbound 50.
        if(params.timeranges!=null && params.timeranges.length>0) {
            long min = Long.MAX_VALUE;
            for(int i=0; i<params.timeranges.length; i+=2) {
                if(params.timeranges[i]<min) {
                    min = params.timeranges[i];
                }
            }
            lbound = min;
            whitetime = true;
        } else {
            // Without user time ranges, the backward walk stops once the window's lower edge
            // reaches this fixed constant.
            lbound = 1354320000000L; // Dec 01, 2012
            whitetime = false;
        }
        // The first window covers the last interval milliseconds, up to now.
        long interval = 300000; // 5 minutes
        long highpoint = System.currentTimeMillis();
        long lowpoint = highpoint-interval;
        WatchFoxEvent[] accumulator = null;
        // There is no round limit; the loop exits only through the returns below.
        while(true) {
            SearchParameters modifiedParams;
            // With user ranges, those stay as the include ranges and the window is applied as
            // exclusion pairs 0..lowpoint and highpoint..Long.MAX_VALUE, which take the place of
            // any exclusion ranges the user gave. Without user ranges, the window itself is the
            // single include range and the user's exclusions are kept.
            if(whitetime) {
                modifiedParams = new SearchParameters(params.ids, params.worlds, params.twodcoords, params.threedcoords, params.events, params.plugins, params.players, params.timeranges, params.descitems, params.rawitemtypes, params.rollbacks, params.miscdatas, params.not_ids, params.not_worlds, params.not_twodcoords, params.not_threedcoords, params.not_events, params.not_plugins, params.not_players, new long[] {0, lowpoint, highpoint, Long.MAX_VALUE}, params.not_descitems, params.not_rawitemtypes, params.not_rollbacks, params.not_miscdatas);
            } else {
                modifiedParams = new SearchParameters(params.ids, params.worlds, params.twodcoords, params.threedcoords, params.events, params.plugins, params.players, new long[] {lowpoint, highpoint}, params.descitems, params.rawitemtypes, params.rollbacks, params.miscdatas, params.not_ids, params.not_worlds, params.not_twodcoords, params.not_threedcoords, params.not_events, params.not_plugins, params.not_players, params.not_timeranges, params.not_descitems, params.not_rawitemtypes, params.not_rollbacks, params.not_miscdatas);
            }
            // Each round is a separate isolatedSearch. A database error ends the walk and returns
            // the parsed parameters with no results, dropping anything already accumulated.
            SearchResult sr = WatchFox.instance.db.isolatedSearch(modifiedParams);
            if(sr.errors != null) {return new SearchResult(parseResult.params, null, sr.errors);}
            // Each window's hits are sorted by their event field, largest first, before they are
            // appended. The accumulator is therefore ordered window by window, newest window
            // first, and by descending event within each window.
            Arrays.sort(sr.results, new Comparator<WatchFoxEvent>() {
                @Override
                public int compare(WatchFoxEvent first, WatchFoxEvent second) {
                    return -Integer.compare(first.event, second.event);
                }
            });
            // accumulator is null before the first round and is replaced by the concatenation each
            // round.
            accumulator = APIUtil.concat(accumulator, sr.results);
            // While nothing has been found, the window doubles each round and moves back to end
            // where the last one began. Example: now-5m..now, then now-15m..now-5m, then
            // now-35m..now-15m.
            if(accumulator.length==0) { // no results in range
                // The bound is checked only after a search, so the last window searched may reach
                // below lbound.
                if(lowpoint<=lbound) { // range is entire history
                    return new SearchResult(params, new WatchFoxEvent[0], null);
                }
                interval *= 2;
                highpoint = lowpoint;
                lowpoint = highpoint-interval;
            } else if(accumulator.length<N) { // less than N accumulated
                if(lowpoint<=lbound) { // range is entire history
                    return new SearchResult(params, accumulator, null);
                }
                highpoint = lowpoint;
                // Extrapolates from the hit rate so far: the span already covered (now minus the
                // new highpoint) times the missing share N/len-1, with a 1.33 margin. Example:
                // N=10 and 4 hits within the last 900000 ms give (2.5-1)*900000*1.33 = 1795500 ms,
                // so the next window is about 30 minutes long. interval is not updated here, so a
                // later empty round doubles the interval last set by the empty branch, not this
                // span.
                lowpoint = highpoint-(long)(((double)N/accumulator.length-1)*(System.currentTimeMillis()-highpoint)*1.33);
            } else { // N or more accumulated
                // More than N means the last window overshot. Arrays.copyOf keeps the first N,
                // which come from the newest windows.
                if(accumulator.length==N) {
                    return new SearchResult(params, accumulator, null);
                } else {
                    return new SearchResult(params, Arrays.copyOf(accumulator, N), null);
                }
            }
        }
    }
    
    /**
     * A flag token such as -w or -t sets the current mode, and every later non-flag token is filed
     * under that mode until the next flag. After the pass, the categories are converted one after
     * another into include and exclude arrays; a category with no values leaves its array null.
     * Problems are collected instead of thrown, and any message at all makes the result carry only
     * the messages, with no parameters.
     */
    public static ParseResult parse(@Nullable String commander, @NotNull String[] rawinput) {
        for(int i=0; i<rawinput.length; i++) {
            // Lowercases the caller's array in place, so flags and names match case-insensitively,
            // and the caller sees the changed tokens afterwards.
            rawinput[i] = rawinput[i].toLowerCase(); // To lower case
        }
        
        // Messages appear in token order within a category, and the categories are handled in the
        // fixed order below.
        ArrayList<String> errorlist = new ArrayList<String>();
        ArrayList<String> world = new ArrayList<String>();
        ArrayList<String> location = new ArrayList<String>();
        ArrayList<String> eventtype = new ArrayList<String>();
        ArrayList<String> plugin = new ArrayList<String>();
        ArrayList<String> player = new ArrayList<String>();
        ArrayList<String> time = new ArrayList<String>();
        ArrayList<String> item = new ArrayList<String>();
        ArrayList<String> eventid = new ArrayList<String>();
        ArrayList<String> rollback = new ArrayList<String>();
        ArrayList<String> misc = new ArrayList<String>();
        boolean showrolled = false;
        // A space means no flag has been seen yet, or -a has just cleared the mode; values in this
        // mode are reported as errors.
        char mode = ' '; // No arg mode
        
        // Empty tokens are skipped, which also keeps the token.charAt(0) check below from failing.
        for(String token : rawinput) {
            if(token.isEmpty()) continue; // Ignore empty tokens
            switch(token) {
            // A token equal to one of these flags always switches mode, so a value can never be
            // one of these strings. Other tokens that start with '-' are values once a mode is
            // set, e.g. in "-t -2h" the "-2h" is filed as a time.
            case "-w": case "-l": case "-e": case "-x": case "-p": case "-t": case "-i": case "-n": case "-r": case "-s":
                mode = token.charAt(1); break;
            // -a only turns on showrolled and clears the mode, so a bare value right after it has
            // no arg type. Where -a appears does not matter, because showrolled is read only after
            // the pass.
            case "-a":
                showrolled = true; mode = ' '; break;
            default:
                switch(mode) {
                case ' ': // Start of input with no arg tag
                    if(token.charAt(0)=='-') {
                        errorlist.add("Argument flag \""+token+"\" is invavlid");
                    } else {
                        errorlist.add("Input \""+token+"\" does not have an arg type");
                    }
                    break;
                case 'w': // world
                    world.add(token); break;
                case 'l': // location
                    location.add(token); break;
                case 'e': // eventtype
                    eventtype.add(token); break;
                case 'x': // plugin
                    plugin.add(token); break;
                case 'p': // player
                    player.add(token); break;
                case 't': // time
                    time.add(token); break;
                case 'i': // item
                    item.add(token); break;
                case 'n': // eventid
                    eventid.add(token); break;
                case 'r': // rollback_id
                    rollback.add(token); break;
                case 's': // misc
                    misc.add(token); break;
                }
                break;
            }
        }
        
        
        
        // Each category fills one include array and one exclude array; those left null are passed
        // to SearchParameters as they are.
        int[] ids=null;
        byte[] worlds=null;
        TwoDimCoord[] twodcoords=null;
        ThreeDimCoord[] threedcoords=null;
        DescriptiveEventtype[] events=null;
        short[] plugins=null;
        int[] players=null;
        long[] timeranges=null;
        DescriptiveItemtype[] descitems=null;
        int[] rawitemtypes=null;
        short[] rollbacks=null;
        String[] miscs=null;
        int[] not_ids=null;
        byte[] not_worlds=null;
        TwoDimCoord[] not_twodcoords=null;
        ThreeDimCoord[] not_threedcoords=null;
        DescriptiveEventtype[] not_events=null;
        short[] not_plugins=null;
        int[] not_players=null;
        long[] not_timeranges=null;
        DescriptiveItemtype[] not_descitems=null;
        int[] not_rawitemtypes=null;
        short[] not_rollbacks=null;
        String[] not_miscs=null;
        
        // Location
        boolean worldeditenabled = false;
        ArrayList<TwoDimCoord> twodar = new ArrayList<>();
        ArrayList<ThreeDimCoord> threedar = new ArrayList<>();
        ArrayList<TwoDimCoord> not_twodar = new ArrayList<>();
        ArrayList<ThreeDimCoord> not_threedar = new ArrayList<>();
        int tempx = 0, tempz = 0;
        byte tempy = 0;
        String[] loctempdump;
        boolean isnot;
        // A location value is either we/worldedit, which imports the commander's WorldEdit region,
        // or a split of two parts (an x,z column) or three parts (an x,y,z block).
        for(String locstring : location) {
            // A leading '!' marks an exclusion and is stripped before the value is read; every
            // category repeats this test and reuses the shared isnot flag.
            if(locstring.charAt(0)=='!') {
                isnot = true;
                locstring = locstring.substring(1);
            } else {
                isnot = false;
            }
            if(locstring.equals("we") || locstring.equals("worldedit")) {
                // A non-null message means the region lookup failed and is recorded as an error.
                // On success, worldeditenabled later ties the search to the commander's world.
                WorldEditInterfacer.WEIResult result = WatchFox.instance.weinterfacer.getVectors(commander);
                if(result.message==null) {
                    worldeditenabled = true;
                    if(isnot) {
                        not_threedar.addAll(result.vectors);
                    } else {
                        threedar.addAll(result.vectors);
                    }
                } else {
                    errorlist.add(result.message);
                }
            } else {
                // tempx, tempy and tempz are shared by all location values, so after a number
                // fails to parse the coordinate is still built from the previous value. The error
                // that is recorded still makes parse return no parameters.
                loctempdump = Util.LOC_DELIM_PATTERN.split(locstring);
                if(loctempdump.length==2) { // Specified as x,z
                    try {
                        tempx = Integer.parseInt(loctempdump[0]);
                    } catch(NumberFormatException e) {
                        errorlist.add("X coord \"" + loctempdump[0] + "\" in specified location \"" + locstring + "\" is not a valid number");
                    }
                    try {
                        tempz = Integer.parseInt(loctempdump[1]);
                    } catch(NumberFormatException e) {
                        errorlist.add("Z coord \"" + loctempdump[1] + "\" in specified location \"" + locstring + "\" is not a valid number");
                    }
                    
                    if(isnot) {
                        not_twodar.add(new TwoDimCoord(tempx, tempz));
                    } else {
                        twodar.add(new TwoDimCoord(tempx, tempz));
                    }
                } else if(loctempdump.length==3) { // x,y,z
                    try {
                        tempx = Integer.parseInt(loctempdump[0]);
                    } catch(NumberFormatException e) {
                        errorlist.add("X coord \"" + loctempdump[0] + "\" in specified location \"" + locstring + "\" is not a valid number");
                    }
                    try {
                        int ytemp = Integer.parseInt(loctempdump[1]);
                        // Y must be 0-255 and is stored shifted into a signed byte: 0 becomes
                        // -128, 64 becomes -64, and 255 becomes 127.
                        if(ytemp<0||ytemp>255) {
                            errorlist.add("Y coord \"" + loctempdump[1] + "\" in specified location \"" + locstring + "\" is out of range (0-255)");
                        } else {
                            tempy = (byte)(ytemp-128);
                        }
                    } catch(NumberFormatException e) {
                        errorlist.add("Y coord \"" + loctempdump[1] + "\" in specified location \"" + locstring + "\" is not a valid number");
                    }
                    try {
                        tempz = Integer.parseInt(loctempdump[2]);
                    } catch(NumberFormatException e) {
                        errorlist.add("Z coord \"" + loctempdump[2] + "\" in specified location \"" + locstring + "\" is not a valid number");
                    }
                    
                    if(isnot) {
                        not_threedar.add(new ThreeDimCoord(tempx, tempy, tempz));
                    } else {
                        threedar.add(new ThreeDimCoord(tempx, tempy, tempz));
                    }
                } else {
                    errorlist.add("Specified location \"" + locstring + "\" is not in a valid format");
                }
            }
        }
        // Arrays are built only from non-empty lists, so null remains the value for no filter.
        if(!twodar.isEmpty()) {    twodcoords=         twodar.toArray(new TwoDimCoord         [    twodar.size()]); }
        if(!threedar.isEmpty()) {  threedcoords=       threedar.toArray(new ThreeDimCoord       [  threedar.size()]); }
        if(!not_twodar.isEmpty()) {    not_twodcoords= not_twodar.toArray(new TwoDimCoord     [not_twodar.size()]); }
        if(!not_threedar.isEmpty()) {  not_threedcoords=not_threedar.toArray(new ThreeDimCoord   [not_threedar.size()]); }
        
        // World
        ArrayList<Byte> worldar = new ArrayList<Byte>();
        ArrayList<Byte> not_worldar = new ArrayList<Byte>();
        for(String worldstring : world) {
            if(worldstring.charAt(0)=='!') {
                isnot=true;
                worldstring = worldstring.substring(1);
            } else {
                isnot=false;
            }
            // Matches of Util.PLUS_PATTERN become spaces before the name is checked with the
            // database helper and mapped to its world byte code.
            worldstring = Util.PLUS_PATTERN.matcher(worldstring).replaceAll(" ");
            if(WatchFox.instance.db.helper.isWorld(worldstring)) {
                if(isnot) {
                    not_worldar.add(WatchFox.instance.db.helper.getWorldCode(worldstring));
                } else {
                    worldar.add(WatchFox.instance.db.helper.getWorldCode(worldstring));
                }
            } else {
                errorlist.add("Specified world \"" + worldstring + "\" does not exist");
            }
        }
        // A WorldEdit region is tied to the commander's current world. Excluding that world is an
        // error; no -w value adds it; a single -w value must be that world; more than one -w value
        // is an error. A null world name from the interfacer is also an error.
        if(worldeditenabled) {
            String worldname = WatchFox.instance.interfacer.getPlayerWorldName(commander);
            if(worldname==null) {
                errorlist.add("There was an error communicating with WorldEdit");
            } else {
                byte worldbyte = WatchFox.instance.db.helper.getWorldCode(worldname);
                if(not_worldar.contains(worldbyte)) {
                    errorlist.add("When using a WorldEdit region, you cannot exclude the world you are in");
                } else if(worldar.isEmpty()) {
                    worldar.add(worldbyte);
                } else if(worldar.size()==1) {
                    // worldbyte is primitive, so the Byte from the list is unboxed and the values
                    // are compared, not the references.
                    if(worldar.get(0)!=worldbyte) {
                        errorlist.add("When using a WorldEdit region, the specified world must be in the same world as the region");
                    }
                } else {
                    errorlist.add("When using a WorldEdit region, you can only specify one world");
                }
            }
        }
        // Boxed lists are copied into primitive arrays one element at a time, because toArray
        // cannot produce a byte[].
        if(!worldar.isEmpty()) {
            worlds = new byte[worldar.size()];
            for(int i=0; i<worldar.size(); i++) {
                worlds[i] = worldar.get(i);
            }
        }
        if(!not_worldar.isEmpty()) {
            not_worlds = new byte[not_worldar.size()];
            for(int i=0; i<not_worldar.size(); i++) {
                not_worlds[i] = not_worldar.get(i);
            }
        }
        
        // Eventtype
        ArrayList<DescriptiveEventtype> eventar = new ArrayList<DescriptiveEventtype>();
        ArrayList<DescriptiveEventtype> not_eventar = new ArrayList<DescriptiveEventtype>();
        String[] temp;
        DescriptiveEventtype dettemp;
        short plugincode;
        byte bytecode;
        for(String eventstring : eventtype) {
            if(eventstring.charAt(0)=='!') {
                isnot=true;
                eventstring = eventstring.substring(1);
            } else {
                isnot=false;
            }
            // Plus matches become spaces, then the value is split on Util.COLON_PATTERN. One part
            // is an event name resolved by apisupport.getEvent; two parts are a plugin name and a
            // numeric event code.
            temp = Util.COLON_PATTERN.split(Util.PLUS_PATTERN.matcher(eventstring).replaceAll(" "));
            if(temp.length==1) {
                dettemp = WatchFox.instance.apisupport.getEvent(temp[0]);
                if(dettemp==null) {
                    errorlist.add("Specified event \"" + temp[0] + "\" does not exist");
                } else {
                    if(isnot) {
                        not_eventar.add(dettemp);
                    } else {
                        eventar.add(dettemp);
                    }
                }
            } else if(temp.length==2) {
                // Both codes reset to 0 for each value. A bad plugin or number still adds the
                // entry with 0, but the recorded error discards the whole parse.
                plugincode=0;
                bytecode=0;
                if(WatchFox.instance.db.helper.isPlugin(temp[0])) {
                    plugincode=WatchFox.instance.db.helper.getPluginID(temp[0]);
                } else {
                    errorlist.add("Plugin \"" + temp[0] + "\" in specified event \"" + eventstring + "\" does not exist");
                }
                try {
                    // Byte.parseByte accepts only -128..127, so any larger code is reported as
                    // invalid.
                    bytecode=Byte.parseByte(temp[1]);
                } catch(NumberFormatException e) {
                    errorlist.add("Number \"" + temp[1] + "\" in specified event \"" + eventstring + "\" is invalid");
                }
                if(isnot) {
                    not_eventar.add(new DescriptiveEventtype(bytecode, plugincode));
                } else {
                    eventar.add(new DescriptiveEventtype(bytecode, plugincode));
                }
            } else {
                errorlist.add("Specifed event \"" + eventstring + "\" is not in a valid format");
            }
        }
        if(!eventar.isEmpty()) {
            events = eventar.toArray(new DescriptiveEventtype[eventar.size()]);
        }
        if(!not_eventar.isEmpty()) {
            not_events = not_eventar.toArray(new DescriptiveEventtype[not_eventar.size()]);
        }
        
        // Plugin
        ArrayList<Short> pluginar = new ArrayList<Short>();
        ArrayList<Short> not_pluginar = new ArrayList<Short>();
        for(String pluginstring : plugin) {
            if(pluginstring.charAt(0)=='!') {
                isnot=true;
                pluginstring = pluginstring.substring(1);
            } else {
                isnot=false;
            }
            // Same handling as worlds: plus matches become spaces, unknown names are errors, and
            // known names map to their short plugin ID.
            pluginstring = Util.PLUS_PATTERN.matcher(pluginstring).replaceAll(" ");
            if(WatchFox.instance.db.helper.isPlugin(pluginstring)) {
                if(isnot) {
                    not_pluginar.add(WatchFox.instance.db.helper.getPluginID(pluginstring));
                } else {
                    pluginar.add(WatchFox.instance.db.helper.getPluginID(pluginstring));
                }
            } else {
                errorlist.add("Specified plugin \"" + pluginstring + "\" does not exist");
            }
        }
        if(!pluginar.isEmpty()) {
            plugins = new short[pluginar.size()];
            for(int i=0; i<pluginar.size(); i++) {
                plugins[i] = pluginar.get(i);
            }
        }
        if(!not_pluginar.isEmpty()) {
            not_plugins = new short[not_pluginar.size()];
            for(int i=0; i<not_pluginar.size(); i++) {
                not_plugins[i] = not_pluginar.get(i);
            }
        }
        
        //Player
        ArrayList<Integer> playerar = new ArrayList<Integer>();
        ArrayList<Integer> not_playerar = new ArrayList<Integer>();
        for(String playerstring : player) {
            if(playerstring.charAt(0)=='!') {
                isnot=true;
                playerstring = playerstring.substring(1);
            } else {
                isnot=false;
            }
            // Names that do not start with '#', including an empty name, pass through the
            // interfacer's onlinePlayerResolution first. A leading '#' skips that step and looks
            // up the rest as given. '!' is stripped before '#' is checked, so an exclusion is
            // written "!#name".
            if(playerstring.isEmpty()||playerstring.charAt(0)!='#') {
                playerstring = WatchFox.instance.interfacer.onlinePlayerResolution(playerstring);
            } else {
                playerstring = playerstring.substring(1);
            }
            if(WatchFox.instance.db.helper.isPlayer(playerstring)) {
                if(isnot) {
                    not_playerar.add(WatchFox.instance.db.helper.getPlayerID(playerstring));
                } else {
                    playerar.add(WatchFox.instance.db.helper.getPlayerID(playerstring));
                }
            } else {
                errorlist.add("Specified player \"" + playerstring + "\" does not exist");
            }
        }
        if(!playerar.isEmpty()) {
            players = new int[playerar.size()];
            for(int i=0; i<playerar.size(); i++) {
                players[i] = playerar.get(i);
            }
        }
        if(!not_playerar.isEmpty()) {
            not_players = new int[not_playerar.size()];
            for(int i=0; i<not_playerar.size(); i++) {
                not_players[i] = not_playerar.get(i);
            }
        }
        
        //Time
        ArrayList<TimeRange> timear = new ArrayList<>();
        ArrayList<TimeRange> not_timear = new ArrayList<>();
        long temptime1=0, temptime2=0;
        TimeParseResult tpr;
        // Time values are split on Util.COLON_PATTERN. One part gives an open range from that
        // point to Long.MAX_VALUE. Two parts give a start and an end, each written as '#' absolute
        // milliseconds, '-' a duration before now, or a bare duration.
        for(String timestring : time) {
            if(timestring.charAt(0)=='!') {
                isnot = true;
                timestring = timestring.substring(1);
            } else {
                isnot = false;
            }
            temp = Util.COLON_PATTERN.split(timestring);
            if(temp.length==1) { // Open-ended range
                if(temp[0].isEmpty()) {
                    errorlist.add("Specified time range \"" + timestring + "\" is not in a valid format");
                } else {
                    // Example: "2h" and "-2h" both become now-7200000..Long.MAX_VALUE, and "#1000"
                    // becomes 1000..Long.MAX_VALUE. Unlike the two-part form, a bare duration here
                    // still counts back from now.
                    if(temp[0].charAt(0)=='#') { // Absolute time
                        temp[0] = temp[0].substring(1);
                        try {
                            temptime1=Long.parseLong(temp[0]);
                        } catch(NumberFormatException e) {
                            errorlist.add("Specified absolute time \"" + temp[0] + "\" is not a valid number");
                        }
                    } else { // Relative time in the past, with or without leading '-'
                        if(temp[0].charAt(0)=='-') {
                            temp[0] = temp[0].substring(1);
                        }
                        tpr = parseTime(temp[0]);
                        errorlist.addAll(tpr.errors);
                        temptime1=System.currentTimeMillis()-tpr.result;
                    }
                    if(isnot) {
                        not_timear.add(new TimeRange(temptime1, Long.MAX_VALUE));
                    } else {
                        timear.add(new TimeRange(temptime1, Long.MAX_VALUE));
                    }
                }
            } else if(temp.length==2) { // Range
                if(temp[0].isEmpty()||temp[1].isEmpty()) {
                    errorlist.add("Specified time range \"" + timestring + "\" is not in a valid format");
                } else {
                    // aabs and babs mark points already resolved to a timestamp; this includes '-'
                    // points, since they are converted against now.
                    boolean aabs;
                    if(temp[0].charAt(0)=='#') { // Absolute time
                        aabs = true;
                        temp[0] = temp[0].substring(1);
                        try {
                            temptime1=Long.parseLong(temp[0]);
                        } catch(NumberFormatException e) {
                            errorlist.add("Specified absolute time \"" + temp[0] + "\" is not a valid number");
                        }
                    } else if(temp[0].charAt(0)=='-') { // Relative time in the past
                        aabs = true;
                        temp[0] = temp[0].substring(1);
                        tpr = parseTime(temp[0]);
                        errorlist.addAll(tpr.errors);
                        temptime1=System.currentTimeMillis()-tpr.result;
                    } else {
                        aabs = false;
                        tpr = parseTime(temp[0]);
                        errorlist.addAll(tpr.errors);
                        temptime1 = tpr.result;
                    }
                    boolean babs;
                    if(temp[1].charAt(0)=='#') { // Absolute time
                        babs = true;
                        temp[1] = temp[1].substring(1);
                        try {
                            temptime2=Long.parseLong(temp[1]);
                        } catch(NumberFormatException e) {
                            errorlist.add("Specified absolute time \"" + temp[1] + "\" is not a valid number");
                        }
                    } else if(temp[1].charAt(0)=='-') { // Relative time in the past
                        babs = true;
                        temp[1] = temp[1].substring(1);
                        tpr = parseTime(temp[1]);
                        errorlist.addAll(tpr.errors);
                        temptime2=System.currentTimeMillis()-tpr.result;
                    } else { // Duration after the start point
                        babs = false;
                        tpr = parseTime(temp[1]);
                        errorlist.addAll(tpr.errors);
                        temptime2 = tpr.result;
                    }
                    // At least one end must be a timestamp. Examples: "-1d:2h" starts at
                    // now-86400000 and ends 7200000 later; "3h:#5000000" ends at 5000000 and
                    // starts 10800000 earlier; "1h:2h" is rejected.
                    if(aabs) {
                        // Absolute to anything
                        if(babs) {
                            if(isnot) {
                                not_timear.add(new TimeRange(temptime1, temptime2));
                            } else {
                                timear.add(new TimeRange(temptime1, temptime2));
                            }
                        } else {
                            if(isnot) {
                                not_timear.add(new TimeRange(temptime1, temptime1+temptime2));
                            } else {
                                timear.add(new TimeRange(temptime1, temptime1+temptime2));
                            }
                        }
                    } else {
                        if(babs) {
                            if(isnot) {
                                not_timear.add(new TimeRange(temptime2-temptime1, temptime2));
                            } else {
                                timear.add(new TimeRange(temptime2-temptime1, temptime2));
                            }
                        } else {
                            errorlist.add("At least one time point in time range \"" + timestring + "\" must be absolute");
                        }
                    }
                }
            } else {
                errorlist.add("Specified time range \"" + timestring + "\" is not in a valid format");
            }
        }
        // Ranges are flattened into pairs [a0, b0, a1, b1, ...]; performSearchN reads the starts
        // from the even indices.
        if(!timear.isEmpty()) {
            timeranges = new long[timear.size()*2];
            int counter=0;
            for(TimeRange tr : timear) {
                timeranges[counter++]=tr.a;
                timeranges[counter++]=tr.b;
            }
        }
        if(!not_timear.isEmpty()) {
            not_timeranges = new long[not_timear.size()*2];
            int counter=0;
            for(TimeRange tr : not_timear) {
                not_timeranges[counter++]=tr.a;
                not_timeranges[counter++]=tr.b;
            }
        }
        
        // Item
        ArrayList<DescriptiveItemtype> desar = new ArrayList<>();
        ArrayList<Integer> itemar = new ArrayList<>();
        ArrayList<DescriptiveItemtype> not_desar = new ArrayList<>();
        ArrayList<Integer> not_itemar = new ArrayList<>();
        int tempitem=0;
        byte tempmeta=0;
        String[] itemdump;
        Integer tempmatid;
        boolean usemeta;
        for(String itemstring : item) {
            if(itemstring.charAt(0)=='!') {
                isnot = true;
                itemstring = itemstring.substring(1);
            } else {
                isnot = false;
            }
            usemeta = false;
            itemdump = Util.COLON_PATTERN.split(itemstring);
            // An empty split result happens when the value consists only of delimiter matches,
            // because Pattern.split drops trailing empty strings.
            if(itemdump.length==0) {
                errorlist.add("Specified item \"" + itemstring + "\" is not in a valid format");
            } else {
                // A value that parses as an int is checked with interfacer.isNotMaterial. Anything
                // else is treated as a material name and looked up with getMaterialID, where null
                // means unknown.
                try {
                    tempitem = Integer.parseInt(itemdump[0]);
                    if(WatchFox.instance.interfacer.isNotMaterial(tempitem)) {
                        errorlist.add("Specified item number \"" + itemdump[0] + "\" does not correspond with an item");
                    }
                } catch(NumberFormatException e) {
                    tempmatid = WatchFox.instance.interfacer.getMaterialID(itemdump[0]);
                    if(tempmatid==null) {
                        errorlist.add("Specified item \"" + itemdump[0] + "\" does not exist");
                    } else {
                        tempitem=tempmatid;
                    }
                }
                // A second part is a signed byte meta code. Only a meta code that parses sends the
                // item to the descriptive list; otherwise the item goes to the raw ID list.
                if(itemdump.length>1) {
                    try {
                        tempmeta = Byte.parseByte(itemdump[1]);
                        usemeta = true;
                    } catch(NumberFormatException e) {
                        errorlist.add("Specified meta code \"" + itemdump[1] + "\" was invalid");
                    }
                }
                // A third or later part is an error, although the first two parts are still
                // processed.
                if(itemdump.length>2) {
                    errorlist.add("Specified item \"" + itemstring + "\" is not in a valid format");
                }
                if(usemeta) {
                    if(isnot) {
                        not_desar.add(new DescriptiveItemtype(tempitem, tempmeta));
                    } else {
                        desar.add(new DescriptiveItemtype(tempitem, tempmeta));
                    }
                } else {
                    if(isnot) {
                        not_itemar.add(tempitem);
                    } else {
                        itemar.add(tempitem);
                    }
                }
            }
        }
        if(!desar.isEmpty()) {
            descitems = desar.toArray(new DescriptiveItemtype[desar.size()]);
        }
        if(!not_desar.isEmpty()) {
            not_descitems = not_desar.toArray(new DescriptiveItemtype[not_desar.size()]);
        }
        if(!itemar.isEmpty()) {
            rawitemtypes = new int[itemar.size()];
            for(int i=0; i<itemar.size(); i++) {
                rawitemtypes[i] = itemar.get(i);
            }
        }
        if(!not_itemar.isEmpty()) {
            not_rawitemtypes = new int[not_itemar.size()];
            for(int i=0; i<not_itemar.size(); i++) {
                not_rawitemtypes[i] = not_itemar.get(i);
            }
        }
        
        // Event ID
        ArrayList<Integer> idar = new ArrayList<>();
        ArrayList<Integer> not_idar = new ArrayList<>();
        for(String eventidstring : eventid) {
            if(eventidstring.charAt(0)=='!') {
                isnot = true;
                eventidstring = eventidstring.substring(1);
            } else {
                isnot = false;
            }
            // Event IDs must parse as int; anything else, including a bare "!", is reported as
            // invalid.
            try {
                if(isnot) {
                    not_idar.add(Integer.parseInt(eventidstring));
                } else {
                    idar.add(Integer.parseInt(eventidstring));
                }
            } catch(NumberFormatException e) {
                errorlist.add("Specified event id \"" + eventidstring + "\" was invalid");
            }
        }
        if(!idar.isEmpty()) {
            ids = new int[idar.size()];
            for(int i=0; i<idar.size(); i++) {
                ids[i] = idar.get(i);
            }
        }
        if(!not_idar.isEmpty()) {
            not_ids = new int[not_idar.size()];
            for(int i=0; i<not_idar.size(); i++) {
                not_ids[i] = not_idar.get(i);
            }
        }
        
        // Rollback ID
        ArrayList<Short> rollbackar = new ArrayList<>();
        ArrayList<Short> not_rollbackar = new ArrayList<>();
        if(!rollback.isEmpty()) {
            for(String rollbackstring : rollback) {
                if(rollbackstring.charAt(0)=='!') {
                    isnot = true;
                    rollbackstring = rollbackstring.substring(1);
                } else {
                    isnot = false;
                }
                try {
                    short tempshort = Short.parseShort(rollbackstring);
                    // 0 is rejected here; the code itself uses {0} as the rollback filter when -a
                    // is given with no -r values.
                    if(tempshort==0) {
                        errorlist.add("Cannot specify rollback id 0");
                    } else {
                        if(isnot) {
                            not_rollbackar.add(tempshort);
                        } else {
                            rollbackar.add(tempshort);
                        }
                    }
                } catch(NumberFormatException e) {
                    errorlist.add("Specified rollback id \"" + rollbackstring + "\" was invalid");
                }
            }
            // With -a, each included rollback ID also gets a negated copy, e.g. "-r 5 -a" yields
            // {5, -5}. size is read first so the appended negatives are not negated again.
            // Exclusions get no negated copies.
            if(showrolled) { // If showrolled, add negative version of each positive matching
                int size=rollbackar.size();
                for(int i=0; i<size; i++) {
                    rollbackar.add((short)(-rollbackar.get(i)));
                }
            }
            if(!rollbackar.isEmpty()) {
                rollbacks = new short[rollbackar.size()];
                for(int i=0; i<rollbackar.size(); i++) {
                    rollbacks[i] = rollbackar.get(i);
                }
            }
            if(!not_rollbackar.isEmpty()) {
                not_rollbacks = new short[not_rollbackar.size()];
                for(int i=0; i<not_rollbackar.size(); i++) {
                    not_rollbacks[i] = not_rollbackar.get(i);
                }
            }
        } else if(showrolled) { // If not in rollback mode and showrolled, insert rollback=0 (to show negated rollbacks)
            rollbacks = new short[]{0};
        }
        
        // Misc
        ArrayList<String> miscar = new ArrayList<>();
        ArrayList<String> not_miscar = new ArrayList<>();
        for(String miscstring : misc) {
            if(miscstring.charAt(0)=='!') {
                isnot = true;
                miscstring = miscstring.substring(1);
            } else {
                isnot = false;
            }
            // Matches of NOT_ESCAPED_PLUS_PATTERN are replaced by capture group 1 followed by a
            // space. Matches of ESCAPED_PLUS_PATTERN are then replaced by a literal '+', since the
            // replacement text \+ yields +. In this order, the '+' written by the second pass is
            // never seen by the first.
            miscstring = Util.NOT_ESCAPED_PLUS_PATTERN.matcher(miscstring).replaceAll("$1 ");
            miscstring = Util.ESCAPED_PLUS_PATTERN.matcher(miscstring).replaceAll("\\+");
            if(isnot) {
                not_miscar.add(miscstring);
            } else {
                miscar.add(miscstring);
            }
        }
        if(!miscar.isEmpty()) {
            miscs = miscar.toArray(new String[miscar.size()]);
        }
        if(!not_miscar.isEmpty()) {
            not_miscs = not_miscar.toArray(new String[not_miscar.size()]);
        }
        
        // Returning ParseResult
        if(errorlist.isEmpty()) {
            // No errors, return parsed
            return new ParseResult(new SearchParameters(ids, worlds, twodcoords, threedcoords, events, plugins, players, timeranges, descitems, rawitemtypes, rollbacks, miscs, not_ids, not_worlds, not_twodcoords, not_threedcoords, not_events, not_plugins, not_players, not_timeranges, not_descitems, not_rawitemtypes, not_rollbacks, not_miscs), null);
        } else {
            // Return errors
            return new ParseResult(null, errorlist);
        }
    }
    /**
     * Sums a duration in milliseconds from number-and-unit groups. Digits and dots collect in
     * partial; each s, m, h, d or w converts the pending number and adds it to the total, and a
     * number left without a unit counts as minutes. Example: "1h30" gives 3600000 + 1800000 =
     * 5400000, and "1.5d" gives 129600000. Any other character adds an error and is skipped. A
     * unit with no number before it, or a number with two dots, makes Double.parseDouble throw;
     * that stops the scan and returns the total so far plus an error.
     */
    private static @NotNull TimeParseResult parseTime(@NotNull String time) {
        long time_long = 0;
        ArrayList<String> errors = new ArrayList<>();
        StringBuilder partial = new StringBuilder();
        try {
            for(int i=0; i<time.length(); i++) {
                switch(time.charAt(i)) {
                case 's':
                    // The compound += converts the double sum back to long by truncation, so
                    // fractions of a millisecond are dropped, e.g. "0.0005s" adds 0.
                    time_long+=Double.parseDouble(partial.toString())*1000;
                    // delete with an end past the length clears the whole builder, ready for the
                    // next number.
                    partial.delete(0, Integer.MAX_VALUE);
                    break;
                case 'm':
                    time_long+=Double.parseDouble(partial.toString())*60*1000;
                    partial.delete(0, Integer.MAX_VALUE);
                    break;
                case 'h':
                    time_long+=Double.parseDouble(partial.toString())*60*60*1000;
                    partial.delete(0, Integer.MAX_VALUE);
                    break;
                case 'd':
                    time_long+=Double.parseDouble(partial.toString())*24*60*60*1000;
                    partial.delete(0, Integer.MAX_VALUE);
                    break;
                case 'w':
                    time_long+=Double.parseDouble(partial.toString())*7*24*60*60*1000;
                    partial.delete(0, Integer.MAX_VALUE);
                    break;
                case '.':
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    partial.append(time.charAt(i));
                    break;
                default:
                    errors.add("Token \"" + time.charAt(i) + "\" in specifed time range \"" + time + "\" is invalid");
                    break;
                }
            }
            if(partial.length()>0) {
                time_long+=Double.parseDouble(partial.toString())*60*1000; //default to mins
            }
        } catch(NumberFormatException e) {
            errors.add("Number \"" + partial + "\" in specifed time range \"" + time + "\" is invalid");
        }
        return new TimeParseResult(time_long, errors);
    }
    /**
     * Pairs a millisecond total with its messages. parseTime always passes a list, and parse adds
     * it to its own error list in full.
     */
    private static class TimeParseResult {
        final long result;
        final ArrayList<String> errors;
        public TimeParseResult(long result, @Nullable ArrayList<String> errors) {
            this.result = result;
            this.errors = errors;
        }
    }
    /**
     * Can exclusively have SearchParameters OR a list of errors.
     */
    public static class ParseResult {
        /**
         * Null whenever errors is set.
         */
        public final SearchParameters params;
        /**
         * Non-null exactly when parsing failed; performSearch and performSearchN decide by testing
         * this field, not params.
         */
        public final ArrayList<String> errors;
        public ParseResult(@Nullable SearchParameters params, @Nullable ArrayList<String> errors) {
            this.params = params;
            this.errors = errors;
        }
    }
}
