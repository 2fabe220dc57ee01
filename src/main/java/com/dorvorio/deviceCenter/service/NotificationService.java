/*
 * Shows and updates system tray icons and balloon messages for a service icon and for three
 * notifying apps: mobile, Twilio and delivery. At startup, init copies the injected image names
 * into static fields, turns headless mode off and adds the service icon. After that,
 * handleNotificationRequest routes each request by app id to a per-app handler. Each handler
 * creates its icon on demand and shows any request text as a balloon; on a stopped status it shows
 * a last message and removes the icon. All icons live in static fields, and every request passes
 * through one synchronized method.
 */
package com.dorvorio.deviceCenter.service;

import com.dorvorio.deviceCenter.json.NotificationRequest;
import com.dorvorio.deviceCenter.util.NotificationConstants;

import java.awt.Image;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class NotificationService
{
    private static final Logger log = LogManager.getLogger(NotificationService.class);
    /**
     * These icons are shared static state. For the three app icons, null means the icon is not in
     * the tray, and the next non-stopped request for that app creates it.
     */
    private static TrayIcon mobileTrayIcon;
    private static TrayIcon twilioTrayIcon;
    private static TrayIcon deliveryTrayIcon;
    private static TrayIcon scamperTrayIcon;
    private static TrayIcon serviceTrayIcon;

    //properties
    @Value("${tasktray.mobile.unconnected.icon}")
    private String disImageNameProp;
    @Value("${tasktray.mobile.connected.icon}")
    private String conImageNameProp;
    @Value("${tasktray.delivery.icon}")
    private String deliveryNameProp;
    @Value("${tasktray.twilio.icon}")
    private String twilioNameProp;
    @Value("${tasktray.service.icon}")
    private String serviceIconProp;


    /**
     * These are static copies of the injected properties, filled by init and read by the handlers.
     */
    private static String mobileDisconnectedImageName;
    private static String mobileConnectedImageName;
    private static String deliveryImageName;
    private static String twilioImageName;
    private static String serviceImageName;


    @PostConstruct
    private void init()
    {
        log.info("In init");
        mobileDisconnectedImageName = disImageNameProp;
        mobileConnectedImageName = conImageNameProp;
        deliveryImageName = deliveryNameProp;
        twilioImageName = twilioNameProp;
        serviceImageName = serviceIconProp;
        // This is set before setServiceRunning because in headless mode SystemTray.isSupported
        // returns false. Every tray method here would then only log a warning and return.
        System.setProperty("java.awt.headless", "false");
        setServiceRunning();

        log.info("Finished init");
    }

    private void setServiceRunning()
    {
        if (!SystemTray.isSupported())
        {
            log.warn("SystemTray not supported, will not be able to show icon or show notifications");
            return;
        }
        try
        {
            final SystemTray tray = SystemTray.getSystemTray();
            String caption = "CBS Gui Service";
            // The service icon is added at most once, and no handler removes it.
            if (serviceTrayIcon == null)
            {
                // The image path is resolved under images/ relative to the process working
                // directory.
                Image image = Toolkit.getDefaultToolkit().createImage("images/"+serviceImageName);
                serviceTrayIcon = new TrayIcon(image, caption);
                // Auto-size scales the image to fit the tray slot.
                serviceTrayIcon.setImageAutoSize(true);
                tray.add(serviceTrayIcon);
            }
        }
        catch (Exception e)
        {
            log.error("Error creating system tray object", e);
        }
    }

    /**
     * synchronized serializes requests, because every handler reads and replaces the shared static
     * icons. appId is compared with == against the three constants, and any other id is ignored
     * without logging.
     */
    public synchronized void handleNotificationRequest(NotificationRequest request)
    {
        if (request.getAppId() == NotificationConstants.MOBILE_APP)
        {
            handleMobileNotification(request);

        }
        else if (request.getAppId() == NotificationConstants.TWILIO_APP)
        {
            handleTwilioNotification(request);
        }
        else if (request.getAppId() == NotificationConstants.DELIVERY_APP)
        {
            handleDeliveryNotification(request);
        }
    }

    private void handleMobileNotification(NotificationRequest request)
    {
        if (!SystemTray.isSupported())
        {
            log.warn("SystemTray not supported, will not be able to show icon or show notifications");
            return;
        }
        try
        {
            final SystemTray tray = SystemTray.getSystemTray();
            String caption = "CBS Device Center";
            // On STOPPED, the text is shown one last time, the icon is removed and the field is
            // cleared so a later request re-creates it; if no icon exists, nothing happens.
            if (request.getStatus() == NotificationConstants.STOPPED)
            {
                //remove the icon as the service is going away.
                if (mobileTrayIcon != null)
                {
                    mobileTrayIcon.displayMessage(caption, request.getText(), TrayIcon.MessageType.INFO);
                    tray.remove(mobileTrayIcon);
                    mobileTrayIcon = null;
                }
                return;
            }
            Image image;
            // MOBILE_STATUS_INACTIVE selects the disconnected image; every other non-stopped
            // status is treated as connected.
            if (request.getStatus() == NotificationConstants.MOBILE_STATUS_INACTIVE)
            {
                image = Toolkit.getDefaultToolkit().createImage("images/" + mobileDisconnectedImageName);
            }
            else//connected
            {
                image = Toolkit.getDefaultToolkit().createImage("images/" + mobileConnectedImageName);
            }
            // The first request creates and adds the icon, and later requests only swap its image,
            // so the tray holds one mobile icon.
            if (mobileTrayIcon == null)
            {
                mobileTrayIcon = new TrayIcon(image, caption);
                mobileTrayIcon.setImageAutoSize(true);
                tray.add(mobileTrayIcon);
            }
            else
            {
                mobileTrayIcon.setImage(image);
            }
            // StringUtils.isEmpty is true for both null and "", so a request with only a status
            // updates the icon without a balloon.
            if (!StringUtils.isEmpty(request.getText()))
            {
                mobileTrayIcon.displayMessage(caption, request.getText(), TrayIcon.MessageType.INFO);
            }
        }
        catch (Exception e)
        {
            // Failures are logged and swallowed, so the controller still answers "ok".
            log.error("Error creating system tray object", e);
        }
    }

    /**
     * This follows the mobile handler's stop and create-on-demand flow but uses one fixed image,
     * so a status other than STOPPED only makes sure the icon exists and shows any text.
     */
    private void handleTwilioNotification(NotificationRequest request)
    {
        if (!SystemTray.isSupported())
        {
            log.warn("SystemTray not supported, will not be able to show icon or show notifications");
            return;
        }
        try
        {
            final SystemTray tray = SystemTray.getSystemTray();
            String caption = "CBS Twilio";
            if (request.getStatus() == NotificationConstants.STOPPED)
            {
                //remove the icon as the service is going away.
                if (twilioTrayIcon != null)
                {
                    twilioTrayIcon.displayMessage(caption, request.getText(), TrayIcon.MessageType.INFO);
                    tray.remove(twilioTrayIcon);
                    twilioTrayIcon = null;
                }
                return;
            }
            if (twilioTrayIcon == null)
            {
                Image image = Toolkit.getDefaultToolkit().createImage("images/"+twilioImageName);
                twilioTrayIcon = new TrayIcon(image, caption);
                twilioTrayIcon.setImageAutoSize(true);
                tray.add(twilioTrayIcon);
            }
            if (!StringUtils.isEmpty(request.getText()))
            {
                twilioTrayIcon.displayMessage(caption, request.getText(), TrayIcon.MessageType.INFO);
            }
        }
        catch (Exception e)
        {
            log.error("Error creating system tray object", e);
        }
    }

    /**
     * This mirrors the Twilio handler, with the delivery image and caption.
     */
    private void handleDeliveryNotification(NotificationRequest request)
    {
        if (!SystemTray.isSupported())
        {
            log.warn("SystemTray not supported, will not be able to show icon or show notifications");
            return;
        }
        try
        {
            final SystemTray tray = SystemTray.getSystemTray();
            String caption = "CBS Delivery Service";
            if (request.getStatus() == NotificationConstants.STOPPED)
            {
                //remove the icon as the service is going away.
                if (deliveryTrayIcon != null)
                {
                    deliveryTrayIcon.displayMessage(caption, request.getText(), TrayIcon.MessageType.INFO);
                    tray.remove(deliveryTrayIcon);
                    deliveryTrayIcon = null;
                }
                return;
            }
            if (deliveryTrayIcon == null)
            {
                Image image = Toolkit.getDefaultToolkit().createImage("images/"+deliveryImageName);
                deliveryTrayIcon = new TrayIcon(image, caption);
                deliveryTrayIcon.setImageAutoSize(true);
                tray.add(deliveryTrayIcon);
            }
            if (!StringUtils.isEmpty(request.getText()))
            {
                deliveryTrayIcon.displayMessage(caption, request.getText(), TrayIcon.MessageType.INFO);
            }
        }
        catch (Exception e)
        {
            log.error("Error creating system tray object", e);
        }
    }

}
