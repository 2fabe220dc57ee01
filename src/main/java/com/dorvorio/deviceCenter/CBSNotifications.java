/*
 * Boots the Spring application that serves the notification and XCharge REST endpoints, with
 * scheduled-task support turned on.
 */
package com.dorvorio.deviceCenter;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class CBSNotifications
{
    public static void main(String[] args)
    {
        SpringApplication.run(CBSNotifications.class, args);
    }
}
