/*
 * Exposes one endpoint that drives an external XCharge payment program. It fills placeholders in a
 * command string from a JSON map and launches the configured executable with those arguments plus
 * a result-file path. It then polls that file until its size stops changing and returns its
 * contents. Any running XCharge.exe is force-ended before each launch, and the result file may be
 * deleted afterward, depending on the deleteFiles property. Requests that name an executable
 * location other than the configured one are rejected before anything runs.
 */
package com.dorvorio.deviceCenter.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/rest/xcharge/")
@CrossOrigin
public class XChargeController
{
    private static final Logger log = LoggerFactory.getLogger(XChargeController.class);
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * This is the directory where the program is told to write its result file; it is joined to
     * the file name with a backslash below.
     */
    @Value("${xcharge.file.dir}")
    private String fileDir;

    @Value("${xcharge.deleteFiles}")
    private String deleteFiles;

    /**
     * Each request's xchargeLoc must equal this value, and it is also the executable placed first
     * in the launched command.
     */
    @Value("${xcharge.loc}")
    private String xchargeLocation;

    @PostConstruct
    private void init()
    {
    }

    @RequestMapping(value = "/performRequest", method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity passThroughPost(@RequestParam(name = "xchargeLoc", required = true) String xchargeLoc,
                                          @RequestParam(name = "msgString", required = true) String msgString,
                                          @RequestParam(name="uuid", required = true) String uuid,
                                          @RequestBody String valuesMap)
    {
        log.info("Received a perform request [" + xchargeLoc + "] [" + uuid + " ][" + msgString+"] ["+valuesMap+"]");
        String fullFileName = null;
        try
        {
            if (!xchargeLocation.equals(xchargeLoc))
            {
                log.warn("XCharge location [" + xchargeLoc + "] is not the configured one");
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("Failed to complete: Unknown XCharge location");
            }
            // The body must be a JSON object whose keys are literal placeholders in msgString; a
            // non-string or null value throws and ends in the 400 branch. Example: msgString
            // "/AMOUNT:{amt}" with body {"{amt}":"5.00"} becomes "/AMOUNT:5.00".
            @SuppressWarnings("unchecked") Map<String, String> result = mapper.readValue(valuesMap, Map.class);
            for (String key : result.keySet())
            {
                log.debug("key ["+key+"] value ["+result.get(key)+"]");
                // Each replacement is plain text, covers all occurrences and follows map iteration
                // order, so a value that contains another key may be replaced again later.
                msgString = msgString.replace(key, result.get(key));
            }
            // The result file is named after the request uuid: fileDir D and uuid U give
            // D\U_tran.txt.
            fullFileName = fileDir+"\\"+uuid+"_tran.txt";
            // The path is quoted and appended as a /RESULTFILE: switch, so the program writes its
            // answer where the loop below looks.
            msgString = msgString+" /RESULTFILE:\""+fullFileName+"\"";
            log.info("Final request string is "+msgString);
            // This returns after its own 500 ms pause whether or not the kill succeeded.
            killXChargeProcess();
            // The string is trimmed and split on runs of whitespace, and the configured executable
            // is inserted as element 0, so ProcessBuilder passes each token as a separate
            // argument.
            List<String> command = new ArrayList<>(Arrays.asList(msgString.trim().split("\\s+")));
            command.add(0, xchargeLocation);
            log.info("Sending command " + command);
            // Output is discarded and the process is not waited on; the file polled below is the
            // only channel for the result.
            new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            log.info("Payment command sent");
            int cnt = 0;
            String answer = null;
            long lastLength = 0;
            // The loop polls once per second for up to 120 tries, about two minutes. A file is
            // read only when it is non-empty and the same length as at the previous poll; a
            // missing file reports length 0. Example: lengths 0, 180, 240, 240 read the file at
            // the fourth poll. Because lastLength starts at 0, a file is never accepted on the
            // first poll that sees it.
            while (cnt < 120)
            {
                cnt++;
                File file = new File(fullFileName);
                if (file.exists() && file.length() > 0 && file.length() == lastLength)
                {
                    log.info("Got response");
                    answer = new String(Files.readAllBytes(Paths.get(fullFileName)), StandardCharsets.UTF_8);
                    log.info("Answer is " + answer);
                    break;
                }
                else
                {
                    lastLength = file.length();
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            }
            // answer is still null only if all 120 polls passed without a stable file, and that
            // timeout is reported as 400.
            if (answer == null)
            {
                log.warn("Timeout, did not get response");
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("Failed to complete: Timeout");
            }
            else
            {
                return ResponseEntity.status(HttpStatus.OK).body(answer);
            }
        }
        catch (Exception e)
        {
            log.error("Error running for transactions ", e);
            // Any exception, such as a bad JSON body or a failed launch, becomes a 400 carrying
            // the exception message.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("Failed to complete: " + e.getMessage());
        }
        finally
        {
            // This runs on every exit once the file name was built, but not on a location
            // mismatch, where the name is still null. deleteFiles is compared to "true" ignoring
            // case, a one-second pause comes before the delete, and delete failures are ignored.
            if (deleteFiles.equalsIgnoreCase("true") && fullFileName != null)
            {
                try
                {
                    Thread.sleep(1000);
                    File file = new File(fullFileName);
                    if (file.exists())
                    {
                        file.delete();
                    }
                }
                catch (Exception ignored)
                {
                }
            }
        }
    }

    /**
     * Runs the Windows taskkill command to force-end processes whose image name is XCharge.exe.
     * Errors are only logged, so the caller goes on to launch. The 500 ms sleep gives the kill
     * time to finish before the new instance starts.
     */
    private static void killXChargeProcess()
    {
        try
        {
            new ProcessBuilder("taskkill", "/F", "/IM", "XCharge.exe").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Thread.sleep(500);
        }
        catch (Exception e)
        {
            log.error("Error killing Xcharge", e);
        }
    }
}
