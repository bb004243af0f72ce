/*
 * Runs RouterBeanPostProcessor over a bean whose fields cover each kind of @Reference field, and
 * checks which fields it fills with proxies and which keys those proxies carry. A recording
 * RouterProvider lambda catches each call: it stores the arguments in calls and returns whatever
 * answer holds. Both are then used to check the call that reaches the router and how its answer is
 * rebuilt into the declared return type.
 */
package com.talvavan.dubbo.router.client;

import com.alibaba.dubbo.common.utils.PojoUtils;
import com.alibaba.dubbo.config.annotation.Reference;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RouterBeanPostProcessorTest {

    /**
     * list returns a generic List<Item>, so the answer has to be rebuilt with its element type;
     * date serves as the case where the answer cannot be rebuilt.
     */
    public interface ItemService {
        List<Item> list(String name, int count);

        Date date();
    }

    public static class Item {
        public String name;
    }

    static class Base {
        @Reference
        ItemService inherited;
    }

    static class Bean extends Base {
        /**
         * A proxy that answers null to every call; fields set to it show, through assertSame,
         * which fields the processor leaves as they were.
         */
        static final ItemService EXISTING = (ItemService) Proxy.newProxyInstance(ItemService.class.getClassLoader(),
                new Class[]{ItemService.class}, (p, m, a) -> null);
        @Reference
        ItemService routed;
        @Reference(group = "g2")
        ItemService other;
        @Reference(version = "2.0")
        ItemService newer;
        @Reference
        @ExcludeRoute
        ItemService excluded = EXISTING;
        @Reference
        RouterProvider router;
        /**
         * Annotated but typed with a class rather than an interface, so it is expected to keep its
         * Item instance.
         */
        @Reference
        Item classTyped = new Item();
        ItemService plain = EXISTING;
    }

    /**
     * Each trans call appends its six arguments in call order, so calls.get(n) is the n-th routed
     * call.
     */
    private final List<Object[]> calls = new ArrayList<>();
    private Object answer;
    private final RouterProvider provider = (i, m, t, a, g, v) -> {
        calls.add(new Object[]{i, m, t, a, g, v});
        return answer;
    };

    /**
     * Uses group "G" and version "V" as defaults and passes enabled as a raw string; the bean's
     * router field is set first, as a container would inject it.
     */
    private Bean process(RouterProvider routerProvider, String enabled) {
        Bean bean = new Bean();
        bean.router = routerProvider;
        return (Bean) new RouterBeanPostProcessor(routerProvider, "G", "V", enabled).postProcessAfterInitialization(bean, "bean");
    }

    @Test
    void routesOnlyReferenceInterfaceFieldsWhenEnabled() {
        Bean bean = process(provider, "true");
        assertTrue(Proxy.isProxyClass(bean.routed.getClass()));
        assertTrue(Proxy.isProxyClass(bean.inherited.getClass()));
        assertSame(Bean.EXISTING, bean.excluded);
        assertSame(provider, bean.router);
        assertFalse(Proxy.isProxyClass(bean.classTyped.getClass()));
        assertSame(Bean.EXISTING, bean.plain);

        // Only the exact string "true" enables routing ("TRUE" leaves the field null), and a null
        // provider disables it as well.
        assertNull(process(provider, "TRUE").routed);
        assertNull(process(null, "true").routed);
    }

    @Test
    void sharesOneProxyPerKeyAndAnnotationWinsOverDefaults() {
        // One processor handles both beans, so the proxies cached under each key can be compared
        // across beans.
        RouterBeanPostProcessor processor = new RouterBeanPostProcessor(provider, "G", "V", "true");
        Bean first = (Bean) processor.postProcessAfterInitialization(new Bean(), "first");
        Bean second = (Bean) processor.postProcessAfterInitialization(new Bean(), "second");
        assertSame(first.routed, second.routed);
        // routed and inherited resolve to the same key, G/ItemService:V, so they get one shared
        // proxy.
        assertSame(first.routed, first.inherited);
        assertNotSame(first.routed, first.other);
        assertNotSame(first.routed, first.newer);
        // The proxy's toString is its key; the annotation wins over the defaults, so group "g2"
        // gives g2/...:V and version "2.0" gives G/...:2.0.
        assertEquals("G/" + ItemService.class.getName() + ":V", first.routed.toString());
        assertEquals("g2/" + ItemService.class.getName() + ":V", first.other.toString());
        assertEquals("G/" + ItemService.class.getName() + ":2.0", first.newer.toString());
        assertEquals(first.routed, second.routed);
        assertNotEquals(first.routed, first.other);
        assertEquals(first.routed.hashCode(), second.routed.hashCode());
        // toString, equals and hashCode are answered by the proxy itself and never reach the
        // router.
        assertTrue(calls.isEmpty());
    }

    @Test
    void callGoesToRouterAndAnswerIsRebuilt() {
        Item item = new Item();
        item.name = "a";
        // The answer is a generalized list of maps, the form a Dubbo router returns.
        answer = PojoUtils.generalize(Collections.singletonList(item));
        // other has group "g2", so the call carries g2 together with the default version V; the
        // int parameter is named "int", as ReflectUtils.getName gives it.
        List<Item> items = process(provider, "true").other.list("a", 1);
        assertEquals("a", items.get(0).name);
        assertArrayEquals(new Object[]{ItemService.class.getName(), "list", new String[]{"java.lang.String", "int"},
                new Object[]{"a", 1}, "g2", "V"}, calls.get(0));

        // A String cannot be realized into the Date that date() declares, so the test expects
        // IllegalStateException; calls.get(1) shows the call still reached the router with the
        // default group.
        answer = "not a date";
        assertThrows(IllegalStateException.class, () -> process(provider, "true").routed.date());
        assertEquals("G", calls.get(1)[4]);
    }
}
