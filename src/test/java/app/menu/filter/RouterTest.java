package app.menu.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.config.ConfigParserTest;
import app.menu.ConfigGroup;
import app.menu.FormField;
import app.menu.MenuGroup;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A logged-in router: its package list gates sections, its skin renames, hides and binds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RouterTest {

    private static Router routerWith(String packages) throws Exception {
        Router router = new Router();
        router.parsePackageList(packages.getBytes(StandardCharsets.UTF_8));
        for (MenuGroup group : ConfigParserTest.readDefinitionsFor("ip.jg")) {
            router.addGroup(group);
        }
        return router;
    }

    @Test
    public void packageListGatesAddonSections() throws Exception {
        Router router = routerWith("{\"name\": \"system.jg\", \"crc\": \"9f3a\", \"size\": \"1200\", \"unique\": \"sys-1\", \"version\": \"7.16\"},"
                + "{\"name\": \"wireless.jg\", \"size\": 300}");
        assertEquals(2, router.getPackages().size());
        assertEquals("9f3a", router.findPackage("system.jg").getUnique());
        assertEquals(1200, router.findPackage("system.jg").getSize());
        assertTrue(router.hasPackage("wireless"));
        assertFalse(router.hasPackage("wireless.jg"));

        MenuGroup wireless = router.getGroups().get(1);
        assertTrue(wireless.isAvailable());
        assertFalse(routerWith("{\"name\": \"system.jg\"}").getGroups().get(1).isAvailable());
        // lookups by path find the group, and an unknown path an empty one
        assertEquals("WiFi", router.findItemByCapsDefault(19, 1).getTitle());
        assertEquals("", router.findItemByCaps(true, 19, 2).getTitle());
    }

    @Test
    public void skinRenamesHidesAndBindsStatusFields() throws Exception {
        Router router = routerWith("{\"name\": \"system.jg\"}");
        router.applySkin("{\"Status\": {\"name\": \"Overview\", \"Status\": {"
                + "\"1\": {\"alias\": \"IP:Address List:address\", \"name\": \"Addr\"},"
                + "\"2\": {\"alias\": \"IP:Address List:vlan:General\", \"separator\": 1}}},"
                + "\"IP\": {\"Address List\": {\"name\": \"Addrs\","
                + " \"General\": {\"address\": {\"name\": \"Address/Mask\"}, \"vlan\": 0}}},"
                + "\"Wireless\": 0}");

        ConfigGroup addresses = router.getGroups().get(0).getItems().get(0);
        // with tabs beside the default one, the skin names the tab before the fields
        assertEquals("Addrs", addresses.toString());
        FormField address = addresses.findFieldByName("address");
        assertEquals("Address/Mask", address.getLabel());
        assertTrue(addresses.findFieldByName("vlan").isNonPublic());
        assertFalse(router.getGroups().get(1).isAvailable());

        assertEquals("Overview", router.getStatusName());
        Router.MenuBinding binding = router.getBindings().get("IP:Address List");
        assertEquals(2, binding.bindings.size());
        assertEquals(Integer.valueOf(1), binding.bindings.get(0).first);
        assertEquals("Addr", binding.bindings.get(0).second.getLabel());
        // an alias naming the field's tab binds that field too
        Router.FieldBinding vlan = binding.bindings.get(1).second;
        assertEquals("vlan", vlan.getLabel());
        assertTrue(vlan.isSeparator());
        assertNull(router.getBindings().get("IP:Check"));
    }
}
