/*
 * Registers four Callables with static methods of c.a.o.a_2 when the class loads, and keeps the
 * c.a.h returned by the f registration in field a, which a() passes through c.a.o.a_2.p. Each
 * Callable returns a field of its own nested holder class. The JVM initializes a nested class on
 * first use, so each object is only built when its call() first runs.
 */
package c.a.p;

import c.a.m.g.j;
import c.a.m.g.k;

import java.util.concurrent.Callable;

public final class a_2 {
    static final c.a.h a;
    static {
        c.a.o.a_2.h(new h());
        c.a.o.a_2.e(new b_2());
        a = c.a.o.a_2.f(new c_2());
        k.d();
        c.a.o.a_2.g(new f());
    }

    public static c.a.h a() {
        return c.a.o.a_2.p(a);
    }

    static final class h implements Callable<c.a.h> {
        @Override
        public c.a.h call() throws Exception {
            return g.a;
        }
    }

    static final class g {
        static final c.a.h a = new j();
    }

    static final class b_2 implements Callable<c.a.h> {
        @Override
        public c.a.h call() throws Exception {
            return a_3.a;
        }
    }

    static final class a_3 {
        static final c.a.h a = new c.a.m.g.b_2();
    }

    static final class c_2 implements Callable<c.a.h> {
        @Override
        public c.a.h call() throws Exception {
            return d_2.a;
        }
    }

    static final class d_2 {
        static final c.a.h a = new c.a.m.g.c_2();
    }

    static final class f implements Callable<c.a.h> {
        @Override
        public c.a.h call() throws Exception {
            return e.a;
        }
    }

    static final class e {
        static final c.a.h a = new c.a.m.g.d_2();
    }
}
