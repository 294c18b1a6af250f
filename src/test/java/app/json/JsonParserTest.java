package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** JSON text as the skin and the package list reach the menus. */
public class JsonParserTest {

    @Test
    public void objectsAndArraysComeBackAsTheReadersTypes() {
        JsonObject map = (JsonObject) JsonParser.parse(
                "{\"b\":{\"name\":\"x\"},\"a\":[7,3000000000,1.5,null,true]}");
        assertEquals(Arrays.asList("b", "a"), new ArrayList<>(map.keySet()));
        assertTrue(map.get("b") instanceof JsonMap);
        JsonList list = (JsonList) map.get("a");
        // whole numbers that fit are Integer, as the readers' casts expect
        assertEquals(Integer.valueOf(7), list.get(0));
        assertEquals(Long.valueOf(3000000000L), list.get(1));
        assertEquals(Double.valueOf(1.5), list.get(2));
        assertNull(list.get(3));
        assertEquals(Boolean.TRUE, list.get(4));
    }

    @Test
    public void textThatIsNotJsonGivesNull() {
        assertNull(JsonParser.parse("{\"a\":"));
        assertNull(JsonParser.parse(""));
    }
}
