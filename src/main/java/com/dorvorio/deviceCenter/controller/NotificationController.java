/*
 * Accepts notification posts as raw JSON text, parses them into a NotificationRequest with a
 * shared Jackson mapper and hands them to NotificationService, which updates system tray icons.
 * Parse and handling failures are only logged, and the caller gets 200 with body "ok" in those
 * cases too.
 */
package com.dorvorio.deviceCenter.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorvorio.deviceCenter.json.NotificationRequest;
import com.dorvorio.deviceCenter.service.NotificationService;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/rest/")
@ComponentScan(basePackages = "com.dorvorio.common")
public class NotificationController
{
    private static final Logger log = LogManager.getLogger(NotificationController.class);
    private static final ObjectMapper mapper = new ObjectMapper();

    @Autowired
    private NotificationService notificationService;

    /**
     * Taking the body as a String, rather than letting Spring bind it, lets the bad-JSON branch
     * log the exact text that was received.
     */
    @RequestMapping(value="/notification", method= RequestMethod.POST)
    public ResponseEntity<String> notificationPost(@RequestBody String request)
    {
        log.info("Notification request post: "+ request);
        try
        {
            NotificationRequest notificationRequest = mapper.readValue(request, NotificationRequest.class);
            notificationService.handleNotificationRequest(notificationRequest);
        }
        catch (IOException ex)
        {
            // Jackson's parse and mapping errors extend IOException, so malformed or unmappable
            // JSON lands here and the service is never called.
            log.error("Unknown json format: " + request);
        }
        catch (Exception e)
        {
            log.error("Error handling notification request", e);
        }
        // This is also reached after either catch, so a 200 does not mean a notification was
        // shown.
        return ResponseEntity.ok("ok");
    }
}
