package com.brirevex.ads;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiniPythonTest {

    final List<String> printed = new ArrayList<>();
    final List<MiniPython.ExecutionError> errors = new ArrayList<>();

    MiniPython vm(String code, Object module) throws Exception {
        MiniPython vm = new MiniPython();
        vm.setClient(new MiniPython.Client() {
            @Override
            public void onError(MiniPython.ExecutionError error) {
                errors.add(error);
            }

            @Override
            public void print(String text) {
                printed.add(text);
            }
        });
        vm.addModule("host", module);
        vm.setCode(new ByteArrayInputStream(code.getBytes("UTF-8")));
        return vm;
    }

    @Test
    public void valuesCrossAsJavaCollectionsAndBack() throws Exception {
        MiniPython vm = vm("def echo(x): return x\ndef pair(): return lambda a, b: [a, b]\ndef shape(d): return {'n': d['n'] + 1, 'items': d['items'] + [None], 'ok': not d['ok']}", new Object());
        Map<String, Object> in = new HashMap<>();
        in.put("n", 41);
        in.put("items", Arrays.asList("a", 2L));
        in.put("ok", false);
        Map<?, ?> out = (Map<?, ?>) vm.callMethod("shape", in);
        assertEquals(42, out.get("n"));
        assertEquals(Arrays.asList("a", 2, null), out.get("items"));
        assertEquals(true, out.get("ok"));
        assertNull(vm.callMethod("echo", (Object) null));
        assertEquals(Arrays.asList(1, 2), vm.callMethod("apply", vm.callMethod("pair"), Arrays.asList(1, 2)));

        assertEquals("dict", MiniPython.toPyTypeString(in));
        assertEquals("bool", MiniPython.toPyTypeString(true));
        assertEquals("[u'a', 3]", vm.toPyString(Arrays.asList("a", 3)));
    }

    @Test
    public void moduleOfAnAnonymousClassIsCallableAndSignalsPythonErrors() throws Exception {
        final MiniPython[] self = new MiniPython[1];
        Object module = new Object() {
            public int twice(int x) {
                return 2 * x;
            }

            public void check(String v) throws MiniPython.ExecutionError {
                self[0].signalError("ValueError", "bad " + v);
            }
        };
        self[0] = vm(String.join("\n",
                "import host",
                "print 'loaded', host.twice(4)",
                "def guarded():",
                "    try:",
                "        host.check('x')",
                "    except ValueError as e:",
                "        return str(e)",
                "def unguarded(): host.check('y')"), module);
        assertEquals(Arrays.asList("loaded 8"), printed);
        assertEquals("bad x", self[0].callMethod("guarded"));
        try {
            self[0].callMethod("unguarded");
            fail();
        } catch (MiniPython.ExecutionError e) {
            assertEquals("ValueError", e.type);
        }
        assertEquals(1, errors.size());
    }

    @Test
    public void missingFunctionsAndBrokenCodeAreExecutionErrors() throws Exception {
        MiniPython vm = vm("def fails(): return 1 / 0", new Object());
        try {
            vm.callMethod("on_new_playback");
            fail();
        } catch (MiniPython.ExecutionError e) {
            assertEquals("NameError", e.type);
            assertTrue(errors.isEmpty());
        }
        try {
            vm.callMethod("fails");
            fail();
        } catch (MiniPython.ExecutionError e) {
            assertEquals("ZeroDivisionError", e.type);
            assertEquals(1, errors.size());
        }
        try {
            vm("def broken(:", new Object());
            fail();
        } catch (MiniPython.ExecutionError e) {
            assertEquals("SyntaxError", e.type);
        }
        vm.clear();
        try {
            vm.callMethod("fails");
            fail();
        } catch (MiniPython.ExecutionError expected) {
        }
    }
}
