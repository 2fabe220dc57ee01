/*
 * Posts payment requests to the XCharge endpoint through MockMvc in a full Spring Boot context and
 * checks what it answers. The message string carries tokens such as AMT, and the JSON body maps
 * those tokens to values; the answer must contain the substituted values. The result file the
 * request produces, named from the uuid, must be gone once the response arrives. A nested class
 * restarts the context with a different program location to check that an answer written over time
 * is returned whole.
 */
package com.dorvorio.deviceCenter.controller;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.endsWith;
import static org.hamcrest.Matchers.startsWith;

import java.io.File;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class XChargeControllerTest
{
    @Autowired
    private MockMvc mvc;

    /**
     * Folder where result files are expected; joined with a backslash below, so the file path
     * assumes Windows separators.
     */
    @Value("${xcharge.file.dir}")
    private String fileDir;

    @Test
    void performRequestAnswersWhatThePaymentProgramWroteAndDeletesIt() throws Exception
    {
        // The two tokens in msgString are keys of the JSON map, so AMT becomes 12.50 and RCPT
        // becomes A17 in the expected answer.
        mvc.perform(post("/rest/xcharge/performRequest")
                        .param("xchargeLoc", "XCharge.exe")
                        .param("msgString", "/TRANSACTIONTYPE:Purchase /AMOUNT:AMT /RECEIPT:RCPT")
                        .param("uuid", "test1")
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"AMT\":\"12.50\",\"RCPT\":\"A17\"}"))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("AMOUNT=12.50")))
                .andExpect(content().string(containsString("RECEIPT=A17")));
        // The uuid "test1" gives the file name test1_tran.txt, which must no longer exist once the
        // response has been returned.
        assertFalse(new File(fileDir + "\\test1_tran.txt").exists());
    }

    @Test
    void bodyThatIsNotAJsonMapAnswersFailed() throws Exception
    {
        // A JSON array instead of an object cannot supply token values, and it must produce status
        // 400 with a body starting "Failed to complete: ".
        mvc.perform(post("/rest/xcharge/performRequest")
                        .param("xchargeLoc", "XCharge.exe")
                        .param("msgString", "/AMOUNT:AMT")
                        .param("uuid", "test2")
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("[\"12.50\"]"))
                .andExpect(status().isBadRequest())
                .andExpect(content().string(startsWith("Failed to complete: ")));
    }

    /**
     * The property override gives this nested class its own application context, with xcharge.loc
     * pointing at a script under the test resources.
     */
    @Nested
    @TestPropertySource(properties = "xcharge.loc=src/test/resources/slow-xcharge")
    class WhenThePaymentProgramWritesItsResultSlowly
    {
        @Autowired
        private MockMvc slowMvc;

        @Test
        void performRequestAnswersTheWholeResultFile() throws Exception
        {
            // The request also names the same script as its program location, so this request does
            // not use XCharge.exe.
            slowMvc.perform(post("/rest/xcharge/performRequest")
                            .param("xchargeLoc", "src/test/resources/slow-xcharge")
                            .param("msgString", "/AMOUNT:AMT")
                            .param("uuid", "test3")
                            .contentType(MediaType.APPLICATION_JSON)
                            .content("{\"AMT\":\"12.50\"}"))
                    .andExpect(status().isOk())
                    .andExpect(content().string(endsWith("LINE=6\n")));
        }
    }
}
