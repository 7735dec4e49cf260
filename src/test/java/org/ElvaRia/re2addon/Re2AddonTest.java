package org.ElvaRia.re2addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.MineLua.ElvaRiaAPI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.luaj.vm2.Varargs;

class Re2AddonTest {

    /**
     * Messages of the plug-in logger's records, filled by the handler below while a test runs.
     */
    private final List<String> warnings = new ArrayList<>();
    private final Handler handler = new Handler() {
        @Override public void publish(LogRecord record) { warnings.add(record.getMessage()); }
        @Override public void flush() { }
        @Override public void close() { }
    };
    private final Re2Addon plugin = new Re2Addon();

    @BeforeEach
    void watchLog() {
        plugin.getLogger().addHandler(handler);
    }

    @AfterEach
    void stop() {
        plugin.getLogger().removeHandler(handler);
        // Clearing the static instance keeps disablesItselfWithoutElvaRia from finding one left by
        // an earlier test.
        ElvaRiaAPI.disable();
    }

    /** Enables ElvaRia and the plug-in, as the server does, then runs the Lua chunk there. */
    private Varargs run(String lua) {
        // ElvaRia must be enabled before onEnable, or the plug-in disables itself as in the first
        // test.
        ElvaRiaAPI api = ElvaRiaAPI.enable();
        plugin.onEnable();
        return api.getGlobals().load(lua).invoke();
    }

    /** The chunk's return values as text, joined by spaces. */
    private static String values(Varargs result) {
        StringJoiner joined = new StringJoiner(" ");
        // Lua return values are 1-based and narg counts trailing nils, so a missed find shows as
        // the word nil.
        for (int i = 1; i <= result.narg(); i++) joined.add(result.arg(i).tojstring());
        return joined.toString();
    }

    @Test
    void disablesItselfWithoutElvaRia() {
        plugin.onEnable();
        assertTrue(warnings.contains("ElvaRia not found! Disabling Re2Addon."));
        assertFalse(plugin.isEnabled());
    }

    @Test
    void compiledPatternMethods() {
        Varargs r = run("""
            local p = require("re2").compile("([a-z])([0-9])")
            local s, e = p:find("-a1b2")
            local all = p:findAll("a1 b2")
            return p:matches("a1"), s, e, #all, all[2].match, p:replace("a1b2", "$2$1"),
                p:replaceAll("a1b2", "$2$1"), table.concat(p:split("xa1yb2z"), ","),
                pcall(re2.compile, "(")
            """);
        // A regex is used because the pcall error text is only checked for a missing closing
        // parenthesis; find on "-a1b2" gives 1 3, and replace swaps only the first pair, "a1b2" to
        // "1ab2".
        assertTrue(values(r).matches("true 1 3 2 b2 1ab2 1a2b x,y,z false .*missing closing \\).*"),
            values(r));
    }

    @Test
    void matchesWholeStringFromStringOrCompiled() {
        Varargs r = run("return re2.matches('a+', 'aaa'), re2.matches('a+', 'aab'),"
            + " re2.matches(re2.compile('a+b'), 'aab')");
        assertEquals("true false true", values(r));
    }

    @Test
    void findGivesZeroBasedExclusiveRangeOrNil() {
        // 'b' sits at zero-based index 1 and its match ends before 2; a miss returns a single nil.
        Varargs r = run("local s, e = re2.find('b', 'abc') return s, e, re2.find('z', 'abc')");
        assertEquals("1 2 nil", values(r));
    }

    @Test
    void findAllListsEveryMatchInOrder() {
        Varargs r = run("""
            local out = {}
            for _, m in ipairs(re2.findAll("[0-9]+", "a1 b22")) do
                out[#out + 1] = m.start .. ":" .. m["end"] .. ":" .. m.match
            end
            return table.concat(out, " ")
            """);
        // "1" spans 1 to 2 and "22" spans 4 to 6 in "a1 b22".
        assertEquals("1:2:1 4:6:22", values(r));
    }

    @Test
    void replaceFirstAndReplaceAllWithGroupReference() {
        Varargs r = run("return re2.replace('([a-z])@', 'a@ b@', '$1!'),"
            + " re2.replaceAll('([a-z])@', 'a@ b@', '$1!')");
        assertEquals("a! b@ a! b!", values(r));
    }

    @Test
    void splitDropsTrailingEmptyPieces() {
        // 'a,,b,,' gives a, an empty piece and b; the two trailing empties are dropped, so the
        // join is "a||b".
        assertEquals("a||b", values(run("return table.concat(re2.split(',', 'a,,b,,'), '|')")));
    }

    @Test
    void quoteAndEscapeMatchTheLiteralText() {
        Varargs r = run("return re2.matches(re2.quote('a.b'), 'a.b'), re2.matches(re2.quote('a.b'),"
            + " 'axb'), re2.matches(re2.escape('(x)+'), '(x)+'), re2.matches(re2.escape('(x)+'), 'xx')");
        assertEquals("true false true false", values(r));
    }

    @Test
    void validTellsGoodFromBadPatterns() {
        Varargs r = run("return re2.valid('a+'), re2.valid('(')");
        assertEquals("true false", values(r));
    }

    @Test
    void moduleFunctionsFallBackAndWarnOnBadPattern() {
        Varargs r = run("""
            return re2.matches("(", "x"), re2.find("(", "x"), #re2.findAll("(", "x"),
                #re2.split("(", "x"), re2.replace("(", "x", "y"), re2.replaceAll("(", "x", "y")
            """);
        // With the unbalanced "(" each call returns a fallback instead of raising: false, nil,
        // empty tables, or the input text unchanged.
        assertEquals("false nil 0 0 x x", values(r));
        for (String name : List.of("matches", "find", "findAll", "split", "replace", "replaceAll")) {
            assertTrue(warnings.stream().anyMatch(w -> w.startsWith("[re2] " + name + "() failed")),
                name);
        }
    }

    @Test
    void samePatternStringCompilesOnce() {
        Varargs r = run("return re2.compile('x+').__pattern, re2.compile('x+').__pattern");
        // Identical userdata under __pattern shows the second compile reused the first compiled
        // pattern.
        assertSame(r.arg(1).touserdata(), r.arg(2).touserdata());
    }
}
