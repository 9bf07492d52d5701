/*
 * Holds one Windows settings profile as a set of optional sub-payloads that the Simple XML
 * framework reads and writes through the field annotations. fromXml picks the concrete phone or
 * desktop subclass from the platform, and toXml serializes any instance back to a string.
 * toOmaDmCommands and toOmaDmRemoveCommands walk the non-null sub-payloads in a fixed order and
 * join each one's commands for the given device. getAllPayloads returns the same sub-payloads as a
 * flat list. The list fields stay null until an add method or setter creates them, so the methods
 * that walk them check each one for null first.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig;

import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management.OmaDmCommand;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.configuration.windesktopconfig.WindowsDesktopConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.winphoneconfig.WindowsPhoneConfig;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Root class to store Windows phone and desktop settings
 *
 */
public abstract class WindowsConfig
        extends Payload
        implements Serializable {
    private static final long serialVersionUID = -588192490777793692L;

    /**
     * With required = false, a profile whose XML has no such element still parses, and the field
     * simply stays null.
     */
    @Element(name = "passwordPolicy", required = false)
    private PasswordPolicy passwordPolicy;

    /**
     * inline = true makes each account appear as a sibling easAccount element directly under the
     * root, with no wrapping list element; the other inline lists follow the same layout.
     */
    @ElementList(entry = "easAccount", required = false, inline = true)
    private List<EasAccount> easAccounts;

    @ElementList(entry = "wifi", required = false, inline = true)
    private List<Wifi> wifis;

    @ElementList(entry = "imap", required = false, inline = true)
    private List<Imap> imaps;

    @ElementList(entry = "rootCertificate", required = false, inline = true)
    private List<RootCertificate> rootCertificates;

    @ElementList(entry = "pkcs12Certificate", required = false, inline = true)
    private List<Pkcs12Certificate> pkcs12Certificates;

    @Element(name = "restrictions", required = false)
    private Restrictions restrictions;

    @ElementList(name = "scep", required = false, inline = true)
    private List<Scep> sceps;

    @Element(name = "appRestrictions", required = false)
    private AppRestrictions appRestrictions;

    /**
     * Every new instance gets a fresh random UUID in upper case as its payload identifier, for
     * example a 36-character string of upper-case hex digits and dashes.
     */
    public WindowsConfig() {
        String uuid = UUID.randomUUID().toString().toUpperCase();
        setPayloadUUID(uuid);
    }

    /**
     * Reads the XML into WindowsPhoneConfig only when the platform is windowsphone; any other
     * value, null included, yields WindowsDesktopConfig. Any parse failure is rethrown as a plain
     * Exception carrying the original as its cause.
     */
    public static WindowsConfig fromXml(final String data, final OsPlatform osPlatform)
            throws Exception {
        Serializer serializer = new Persister();

        try {
            if (OsPlatform.windowsphone.equals(osPlatform)) {
                return serializer.read(WindowsPhoneConfig.class, data);
            }

            return serializer.read(WindowsDesktopConfig.class, data);
        } catch (Exception e) {
            throw new Exception("could not read windows config profile object from xml", e);
        }
    }

    /**
     * The same for the newer generation's platform (whose IoT platform reads as desktop).
     */
    public static WindowsConfig fromXml(final String data,
            final com.dalvavio.mobilecontrol.server.commons.os.OsPlatform osPlatform) throws Exception {
        // Maps the other OsPlatform enum onto this one: only windowsphone stays phone, and every
        // other value, null included, is read as windowsdesktop before delegating to the overload
        // above.
        return fromXml(data, com.dalvavio.mobilecontrol.server.commons.os.OsPlatform.windowsphone == osPlatform
                ? OsPlatform.windowsphone : OsPlatform.windowsdesktop);
    }

    public static String toXml(final WindowsConfig profile)
            throws Exception {
        // The writer collects the whole document in memory, so the string is only complete once
        // write has returned.
        StringWriter sw = new StringWriter();

        try {
            Serializer s = new Persister();
            s.write(profile, sw);
        } catch (Exception e) {
            throw new Exception("could not write windows config profile object to xml", e);
        } finally {
            // A StringWriter has no resource to release, so closing it changes nothing, and any
            // exception from close is ignored.
            try {
                sw.close();
            } catch (Exception e) {
            }
        }

        // The buffer stays readable after close, so this still returns the written XML; when write
        // failed, the exception above is thrown instead and this line is not reached.
        return sw.toString();
    }

    /**
     * Method to transform all sub objects to OMA DM sync commands
     */
    @Override
    public List<OmaDmCommand> toOmaDmCommands(final Device device) {
        // Commands are appended in this order: password policy, root certificates, PKCS#12
        // certificates, EAS accounts, wifi, restrictions, SCEP, app restrictions. Within each list
        // they keep the list's order. Reordering these blocks changes the sequence the device
        // receives, and a config with every field null yields an empty list.
        List<OmaDmCommand> commands = new ArrayList<OmaDmCommand>();

        if (passwordPolicy != null) {
            commands.addAll(passwordPolicy.toOmaDmCommands(device));
        }

        if (rootCertificates != null) {
            for (RootCertificate rootCertificate : rootCertificates) {
                commands.addAll(rootCertificate.toOmaDmCommands(device));
            }
        }

        if (pkcs12Certificates != null) {
            for (Pkcs12Certificate pkcs12Certificate : pkcs12Certificates) {
                commands.addAll(pkcs12Certificate.toOmaDmCommands(device));
            }
        }

        if (easAccounts != null) {
            for (EasAccount easAccount : easAccounts) {
                commands.addAll(easAccount.toOmaDmCommands(device));
            }
        }

        if (wifis != null) {
            for (Wifi wifi : wifis) {
                commands.addAll(wifi.toOmaDmCommands(device));
            }
        }

        if (restrictions != null) {
            commands.addAll(restrictions.toOmaDmCommands(device));
        }

        if (sceps != null) {
            for (Scep scep : sceps) {
                commands.addAll(scep.toOmaDmCommands(device));
            }
        }

        if (appRestrictions != null) {
            commands.addAll(appRestrictions.toOmaDmCommands(device));
        }

        return commands;
    }

    /**
     * Builds removal commands in the same order as toOmaDmCommands, not in reverse, and skips null
     * fields the same way.
     */
    @Override
    public List<OmaDmCommand> toOmaDmRemoveCommands(Device device) {
        List<OmaDmCommand> commands = new ArrayList<OmaDmCommand>();

        if (passwordPolicy != null) {
            commands.addAll(passwordPolicy.toOmaDmRemoveCommands(device));
        }

        if (rootCertificates != null) {
            for (RootCertificate rootCertificate : rootCertificates) {
                commands.addAll(rootCertificate.toOmaDmRemoveCommands(device));
            }
        }

        if (pkcs12Certificates != null) {
            for (Pkcs12Certificate pkcs12Certificate : pkcs12Certificates) {
                commands.addAll(pkcs12Certificate.toOmaDmRemoveCommands(device));
            }
        }

        if (easAccounts != null) {
            for (EasAccount easAccount : easAccounts) {
                commands.addAll(easAccount.toOmaDmRemoveCommands(device));
            }
        }

        if (wifis != null) {
            for (Wifi wifi : wifis) {
                commands.addAll(wifi.toOmaDmRemoveCommands(device));
            }
        }

        if (restrictions != null) {
            commands.addAll(restrictions.toOmaDmRemoveCommands(device));
        }

        if (sceps != null) {
            for (Scep scep : sceps) {
                commands.addAll(scep.toOmaDmRemoveCommands(device));
            }
        }

        if (appRestrictions != null) {
            commands.addAll(appRestrictions.toOmaDmRemoveCommands(device));
        }

        return commands;
    }

    /**
     * Creates the list on the first add, so a config that never gets an account keeps a null
     * field; the wifi, PKCS#12, root certificate and SCEP adders follow the same pattern.
     */
    public void addEasAccount(final EasAccount easAccount) {
        if (easAccounts == null) {
            easAccounts = new ArrayList<EasAccount>();
        }

        easAccounts.add(easAccount);
    }

    /**
     * Does nothing if the list was never created; otherwise List.remove drops only the first
     * element equal to the argument and leaves later duplicates in place.
     */
    public void removeEasAccount(final EasAccount easAccount) {
        if (easAccounts == null) {
            return;
        }

        easAccounts.remove(easAccount);
    }

    public void addWifi(final Wifi wifi) {
        if (wifis == null) {
            wifis = new ArrayList<Wifi>();
        }

        wifis.add(wifi);
    }

    public void removeWifi(final Wifi wifi) {
        if (wifis == null) {
            return;
        }

        wifis.remove(wifi);
    }

    public void addPkcs12Certificate(final Pkcs12Certificate pkcs12Certificate) {
        if (pkcs12Certificates == null) {
            pkcs12Certificates = new ArrayList<Pkcs12Certificate>();
        }

        pkcs12Certificates.add(pkcs12Certificate);
    }

    public void addRootCertificate(final RootCertificate rootCertificate) {
        if (rootCertificates == null) {
            rootCertificates = new ArrayList<RootCertificate>();
        }

        rootCertificates.add(rootCertificate);
    }

    public void addScep(final Scep scep) {
        if (sceps == null) {
            sceps = new ArrayList<Scep>();
        }

        sceps.add(scep);
    }

    public void removeRootCertificate(final RootCertificate rootCertificate) {
        if (rootCertificates == null) {
            return;
        }

        rootCertificates.remove(rootCertificate);
    }

    public void removePkcs12Certificate(final Pkcs12Certificate pkcs12Certificate) {
        if (pkcs12Certificates == null) {
            return;
        }

        pkcs12Certificates.remove(pkcs12Certificate);
    }

    public void removeScep(final Scep scep) {
        if (sceps == null) {
            return;
        }

        sceps.remove(scep);
    }

    public PasswordPolicy getPasswordPolicy() {
        return passwordPolicy;
    }

    public void setPasswordPolicy(final PasswordPolicy passwordPolicy) {
        this.passwordPolicy = passwordPolicy;
    }

    public List<EasAccount> getEasAccounts() {
        return easAccounts;
    }

    /**
     * Stores the caller's list itself, so later changes to that list, or to this config through
     * the add and remove methods, are visible on both sides.
     */
    public void setEasAccounts(final List<EasAccount> easAccounts) {
        this.easAccounts = easAccounts;
    }

    public List<Imap> getImaps() {
        return imaps;
    }

    public List<Wifi> getWifis() {
        return wifis;
    }

    public void setWifis(final List<Wifi> wifis) {
        this.wifis = wifis;
    }

    public List<RootCertificate> getRootCertificates() {
        return rootCertificates;
    }

    public void setRootCertificates(final List<RootCertificate> rootCertificates) {
        this.rootCertificates = rootCertificates;
    }

    public List<Pkcs12Certificate> getPkcs12Certificates() {
        return pkcs12Certificates;
    }

    public void setPkcs12Certificates(final List<Pkcs12Certificate> pkcs12Certificates) {
        this.pkcs12Certificates = pkcs12Certificates;
    }

    public Restrictions getRestrictions() {
        return restrictions;
    }

    public void setRestrictions(final Restrictions restrictions) {
        this.restrictions = restrictions;
    }

    public List<Scep> getSceps() {
        return sceps;
    }

    public void setSceps(final List<Scep> scep) {
        this.sceps = scep;
    }

    public AppRestrictions getAppRestrictions() {
        return appRestrictions;
    }

    public void setAppRestrictions(final AppRestrictions appRestrictions) {
        this.appRestrictions = appRestrictions;
    }

    /**
     * Builds a new list on every call, in a different order from the command methods: password
     * policy, restrictions, EAS accounts, wifi, PKCS#12, root certificates, SCEP, app
     * restrictions. Single objects are added as they are, and list fields are added element by
     * element.
     */
    public Collection<Payload> getAllPayloads() {
        List<Payload> payloads = new ArrayList<Payload>();

        if (passwordPolicy != null) {
            payloads.add(passwordPolicy);
        }

        if (restrictions != null) {
            payloads.add(restrictions);
        }

        if (easAccounts != null) {
            payloads.addAll(easAccounts);
        }

        if (wifis != null) {
            payloads.addAll(wifis);
        }

        if (pkcs12Certificates != null) {
            payloads.addAll(pkcs12Certificates);
        }

        if (rootCertificates != null) {
            payloads.addAll(rootCertificates);
        }

        if (sceps != null) {
            payloads.addAll(sceps);
        }

        if (appRestrictions != null) {
            payloads.add(appRestrictions);
        }

        return payloads;
    }
}
