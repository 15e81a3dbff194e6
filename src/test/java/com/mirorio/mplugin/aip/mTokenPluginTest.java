/*
 * Checks mTokenPlugin, whose calls return JSON text that is read here with Jackson to reach
 * errorCode and the reply fields.
 */
package com.mirorio.mplugin.aip;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mirorio.ServiceTest;
import org.junit.jupiter.api.Test;
import ukey.UKeyService;

import static org.junit.jupiter.api.Assertions.assertEquals;

class mTokenPluginTest extends ServiceTest {

    private final mTokenPlugin plugin = new mTokenPlugin();
    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void loadsNamedLibraries() throws Exception {
        JsonNode reply = mapper.readTree(plugin.SOF_LoadLibrary("token.dll", "libtoken.so", "libtoken.dylib"));
        assertEquals(0, reply.get("errorCode").asInt());
    }

    @Test
    void listsTheUsersOnTheKey() throws Exception {
        JsonNode reply = mapper.readTree(plugin.SOF_GetUserList(DEVICE));
        // The shipped token has one container, so "array" holds a single name with no "||"
        // separator.
        assertEquals(UKeyService.commonName(firstCert(TOKEN)), reply.get("array").asText());
    }
}
