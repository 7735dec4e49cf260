/*
 * Exposes the RE2/J regular expression engine to Lua scripts as a module registered with the
 * ElvaRia API when the plugin is enabled. Module functions accept either a pattern string or a
 * wrapped pattern from re2.compile, and getPattern resolves both, compiling strings through a
 * bounded shared cache. A wrapped pattern is a Lua table holding the compiled Pattern as userdata
 * under "__pattern", and all wrapped patterns share one metatable whose __index points to itself,
 * so calls like p:find(text) reach its functions. The module's matching, splitting and replacing
 * functions catch exceptions, log them and return a fallback value, while the wrapped methods let
 * errors reach the Lua caller.
 */
package org.ElvaRia.re2addon;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.MineLua.ElvaRiaAPI;
import org.bukkit.plugin.java.JavaPlugin;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;

public class Re2Addon extends JavaPlugin {

    // Bounded LRU cache for compiled patterns keyed by source string, so
    // repeated calls with the same pattern string look it up in a map
    // instead of compiling it again.
    private static final int MAX_CACHED_PATTERNS = 200;
    /**
     * The third constructor argument true makes the map access-ordered, so each get moves an entry
     * to the tail and the head is always the least recently used. The synchronized wrapper makes
     * each single get or put atomic across threads.
     */
    private static final Map<String, Pattern> PATTERN_CACHE = Collections.synchronizedMap(
        new LinkedHashMap<String, Pattern>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Pattern> eldest) {
                // Runs after every put, so inserting a 201st distinct pattern evicts the least
                // recently used one and the cache stays at 200 entries.
                return size() > MAX_CACHED_PATTERNS;
            }
        });

    /**
     * The lookup, compile and put are separate synchronized calls, so two threads can both compile
     * the same string and the later put replaces the earlier entry. An invalid pattern throws from
     * Pattern.compile before the put, so failures are never cached.
     */
    private static Pattern compileCached(String patternString) {
        Pattern cached = PATTERN_CACHE.get(patternString);
        if (cached != null) return cached;
        Pattern compiled = Pattern.compile(patternString);
        PATTERN_CACHE.put(patternString, compiled);
        return compiled;
    }

    // Shared methods table, built once and reused by every wrapped pattern.
    private static LuaTable METHODS;

    @Override
    public void onEnable() {
        // Without the API there is nowhere to register the module, so the plugin disables itself
        // and returns before building anything.
        ElvaRiaAPI api = ElvaRiaAPI.get();
        if (api == null) {
            getLogger().warning("ElvaRia not found! Disabling Re2Addon.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        LuaTable re2 = new LuaTable();

        re2.set("compile", new OneArgFunction() {
            @Override public LuaValue call(LuaValue pat) {
                // There is no try block here, so an invalid pattern or non-string argument raises
                // an error to the Lua caller instead of being logged.
                return wrapPattern(compileCached(pat.checkjstring()));
            }
        });
        re2.set("matches", new TwoArgFunction() {
            @Override public LuaValue call(LuaValue pat, LuaValue text) {
                try {
                    Pattern p = getPattern(pat);
                    // Unlike find, matches succeeds only when the entire text matches the pattern.
                    return LuaValue.valueOf(p.matches(text.checkjstring()));
                } catch (Exception e) {
                    getLogger().warning("[re2] matches() failed: " + e.getMessage());
                    return LuaValue.FALSE;
                }
            }
        });

        re2.set("find", new VarArgFunction() {
            @Override public Varargs invoke(Varargs args) {
                try {
                    Pattern p = getPattern(args.arg1());
                    Matcher m = p.matcher(args.arg(2).checkjstring());
                    if (m.find()) {
                        // Offsets are Java's 0-based character positions with an exclusive end,
                        // not Lua's 1-based inclusive ones; for example, pattern "b+" on "abbc"
                        // returns 1 and 3.
                        return LuaValue.varargsOf(new LuaValue[] {
                            LuaValue.valueOf(m.start()),
                            LuaValue.valueOf(m.end())
                        });
                    }
                    return LuaValue.NIL;
                } catch (Exception e) {
                    getLogger().warning("[re2] find() failed: " + e.getMessage());
                    return LuaValue.NIL;
                }
            }
        });

        re2.set("findAll", new TwoArgFunction() {
            @Override public LuaValue call(LuaValue pat, LuaValue text) {
                try {
                    Pattern p = getPattern(pat);
                    Matcher m = p.matcher(text.checkjstring());
                    LuaTable results = new LuaTable();
                    // Lua sequences start at 1, so results are stored at 1, 2, 3 and so on. For
                    // example, "\d+" on "a1b22" yields {start=1,end=2,match="1"} and
                    // {start=3,end=5,match="22"}.
                    int idx = 1;
                    while (m.find()) {
                        LuaTable match = new LuaTable();
                        match.set("start", LuaValue.valueOf(m.start()));
                        match.set("end", LuaValue.valueOf(m.end()));
                        match.set("match", LuaValue.valueOf(m.group()));
                        results.set(idx++, match);
                    }
                    return results;
                } catch (Exception e) {
                    getLogger().warning("[re2] findAll() failed: " + e.getMessage());
                    return new LuaTable();
                }
            }
        });

        re2.set("replace", new ThreeArgFunction() {
            @Override public LuaValue call(LuaValue pat, LuaValue text, LuaValue replacement) {
                try {
                    Pattern p = getPattern(pat);
                    Matcher m = p.matcher(text.checkjstring());
                    // The replacement string goes through RE2/J's replacement processing, so group
                    // references written with $ are expanded rather than copied literally.
                    return LuaValue.valueOf(m.replaceFirst(replacement.checkjstring()));
                } catch (Exception e) {
                    getLogger().warning("[re2] replace() failed: " + e.getMessage());
                    // On failure, the original text argument is returned unchanged rather than
                    // nil, so callers always get something back to use.
                    return text;
                }
            }
        });

        re2.set("replaceAll", new ThreeArgFunction() {
            @Override public LuaValue call(LuaValue pat, LuaValue text, LuaValue replacement) {
                try {
                    Pattern p = getPattern(pat);
                    Matcher m = p.matcher(text.checkjstring());
                    return LuaValue.valueOf(m.replaceAll(replacement.checkjstring()));
                } catch (Exception e) {
                    getLogger().warning("[re2] replaceAll() failed: " + e.getMessage());
                    return text;
                }
            }
        });

        re2.set("split", new TwoArgFunction() {
            @Override public LuaValue call(LuaValue pat, LuaValue text) {
                try {
                    Pattern p = getPattern(pat);
                    // Calls split with no limit, so trailing empty strings are dropped while inner
                    // ones are kept; for example, pattern "," on "a,,b," gives {"a", "", "b"}.
                    String[] parts = p.split(text.checkjstring());
                    LuaTable result = new LuaTable();
                    for (int i = 0; i < parts.length; i++) {
                        result.set(i + 1, LuaValue.valueOf(parts[i]));
                    }
                    return result;
                } catch (Exception e) {
                    getLogger().warning("[re2] split() failed: " + e.getMessage());
                    return new LuaTable();
                }
            }
        });

        re2.set("quote", new OneArgFunction() {
            @Override public LuaValue call(LuaValue text) {
                // Returns a pattern that matches the given text literally, which lets user text be
                // embedded in a larger pattern.
                return LuaValue.valueOf(Pattern.quote(text.checkjstring()));
            }
        });

        re2.set("escape", new OneArgFunction() {
            @Override public LuaValue call(LuaValue text) {
                // Produces exactly the same result as quote under a second name.
                return LuaValue.valueOf(Pattern.quote(text.checkjstring()));
            }
        });

        re2.set("valid", new OneArgFunction() {
            @Override public LuaValue call(LuaValue pat) {
                try {
                    // Compiles directly instead of through compileCached, so checking a pattern
                    // does not add it to the cache or evict other entries.
                    Pattern.compile(pat.checkjstring());
                    return LuaValue.TRUE;
                } catch (Exception e) {
                    return LuaValue.FALSE;
                }
            }
        });

        // Registration comes last, so scripts only ever see a module with all of its functions
        // present.
        api.registerModule("re2", re2);
        getLogger().info("Re2Addon enabled!");
    }

    /**
     * Lazily builds the shared method table. All compiled patterns use the
     * same metatable rather than building a fresh table (with fresh closures)
     * per re2.compile() call.
     */
    private static synchronized LuaTable methods() {
        // The method is synchronized, so concurrent first calls build only one table and every
        // wrapped pattern shares it.
        if (METHODS != null) return METHODS;
        LuaTable m = new LuaTable();

        m.set("matches", new VarArgFunction() {
            @Override public Varargs invoke(Varargs args) {
                // With colon syntax, arg1 is the wrapped table itself. If the method is called
                // with a dot and no self, or __pattern is not a Pattern, the lookup or
                // checkuserdata raises a Lua error.
                Pattern p = (Pattern) args.arg1()
                    .get("__pattern").checkuserdata(Pattern.class);
                return LuaValue.valueOf(p.matches(args.arg(2).checkjstring()));
            }
        });

        m.set("find", new VarArgFunction() {
            @Override public Varargs invoke(Varargs args) {
                Pattern p = (Pattern) args.arg1()
                    .get("__pattern").checkuserdata(Pattern.class);
                Matcher matcher = p.matcher(args.arg(2).checkjstring());
                if (matcher.find()) {
                    return LuaValue.varargsOf(new LuaValue[] {
                        LuaValue.valueOf(matcher.start()),
                        LuaValue.valueOf(matcher.end())
                    });
                }
                return LuaValue.NIL;
            }
        });

        m.set("findAll", new VarArgFunction() {
            @Override public Varargs invoke(Varargs args) {
                Pattern p = (Pattern) args.arg1()
                    .get("__pattern").checkuserdata(Pattern.class);
                Matcher matcher = p.matcher(args.arg(2).checkjstring());
                // Mirrors the module-level findAll: entries are 1-indexed and hold 0-based start,
                // exclusive end and the matched text.
                LuaTable result = new LuaTable();
                int idx = 1;
                while (matcher.find()) {
                    LuaTable match = new LuaTable();
                    match.set("start", LuaValue.valueOf(matcher.start()));
                    match.set("end", LuaValue.valueOf(matcher.end()));
                    match.set("match", LuaValue.valueOf(matcher.group()));
                    result.set(idx++, match);
                }
                return result;
            }
        });

        m.set("replace", new VarArgFunction() {
            @Override public Varargs invoke(Varargs args) {
                Pattern p = (Pattern) args.arg1()
                    .get("__pattern").checkuserdata(Pattern.class);
                return LuaValue.valueOf(
                    p.matcher(args.arg(2).checkjstring()).replaceFirst(args.arg(3).checkjstring())
                );
            }
        });
        m.set("replaceAll", new VarArgFunction() {
            @Override public Varargs invoke(Varargs args) {
                Pattern p = (Pattern) args.arg1()
                    .get("__pattern").checkuserdata(Pattern.class);
                return LuaValue.valueOf(
                    p.matcher(args.arg(2).checkjstring()).replaceAll(args.arg(3).checkjstring())
                );
            }
        });
        m.set("split", new VarArgFunction() {
            @Override public Varargs invoke(Varargs args) {
                Pattern p = (Pattern) args.arg1()
                    .get("__pattern").checkuserdata(Pattern.class);
                // Uses the same split as the module function, so trailing empty pieces are dropped
                // here too.
                String[] parts = p.split(args.arg(2).checkjstring());
                LuaTable result = new LuaTable();
                for (int i = 0; i < parts.length; i++) {
                    result.set(i + 1, LuaValue.valueOf(parts[i]));
                }
                return result;
            }
        });

        // Pointing __index at the table itself makes key lookups that miss on a wrapped object
        // fall through to these functions. This is what lets one table act as both the metatable
        // and the method table.
        m.set("__index", m);
        METHODS = m;
        return m;
    }

    private static LuaValue wrapPattern(Pattern pattern) {
        LuaTable obj = new LuaTable();
        // The Pattern is stored as Java userdata so the shared methods and getPattern can pull it
        // back out with checkuserdata.
        obj.set("__pattern", CoerceJavaToLua.coerce(pattern));
        obj.setmetatable(methods());
        return obj;
    }

    private static Pattern getPattern(LuaValue pat) {
        // A table with no __pattern falls through to checkjstring, which throws and is caught by
        // the calling module function; a number argument passes checkjstring and is compiled as
        // its string form.
        if (pat.istable()) {
            LuaValue inner = pat.get("__pattern");
            if (!inner.isnil()) {
                return (Pattern) inner.checkuserdata(Pattern.class);
            }
        }
        return compileCached(pat.checkjstring());
    }
}
