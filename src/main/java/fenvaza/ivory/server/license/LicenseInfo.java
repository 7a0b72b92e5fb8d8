/*
 * Holds the values read from an XML license document and decides whether that license is valid for
 * this host and what to tell the user about it. load builds an instance from the XML but does not
 * judge it, so status stays STATUS_KEYMISSING until updateStatus runs. updateStatus sets status to
 * STATUS_LABEL when valid or to STATUS_LICENSE plus one failure flag, and getMessage turns status
 * and flag into text. For a trial license whose LicenseKey holds a key, expiry comes from the key;
 * otherwise it comes from the Expires element, with trialDays of grace added before it counts as
 * expired.
 */
package fenvaza.ivory.server.license;

import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import fenvaza.ivory.server.config.IvoryServerConstants;
import fenvaza.ivory.server.config.ServerUtil;

public class LicenseInfo {
    /**
     * Feature name looked up in the features list; the entry right after it is read as that
     * feature's numeric limit.
     */
    private static String usageFeature = "ivoryserverusage";
    /**
     * Grace period in days added to the expiry date by isExpired and isTrialActive.
     */
    private static int trialDays = 30;

    private int version=1;
    private ArrayList features;
    private String machine;
    private String company;
    private Calendar expires;
    private boolean trial;
    private boolean site;
    private int type;
    private LicenseKey key;

    /**
     * Remains STATUS_KEYMISSING after load until updateStatus or setStatus replaces it.
     */
    private int status=STATUS_KEYMISSING;
    /**
     * updateStatus stores a single FLGR value here, and getMessage matches it by exact value, so a
     * combination of bits would produce no message.
     */
    private int flags;
    private Exception error;

    public final static int TYPE_SERVER = 1;
    public final static int TYPE_STUDIO = 2;

    public final static int FLGR_COMPANYDEF = 0x0001;
    public final static int FLGR_INDIVIDUALNOIP = 0x0002;
    public final static int FLGR_MACHNOTFOUND = 0x0004;
    public final static int FLGR_NOTSERVERLIC = 0x0008;

    public final static int STATUS_LABEL = 0x1000;
    public final static int STATUS_FILEMISSING = 0x0000;
    public final static int STATUS_KEYMISSING = 0x0001;
    public final static int STATUS_SIGNVERIFY = 0x0002;
    public final static int STATUS_CORRUPTED = 0x0010;
    public final static int STATUS_KEYFORMAT = 0x0004;
    public final static int STATUS_LICENSE = 0x0008;

    /**
     * With no Type element in the document, the license keeps TYPE_SERVER and passes the type
     * check in updateStatus.
     */
    public LicenseInfo() {
        this.type = TYPE_SERVER;
    }

    public int getVersion() {
        return this.version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public ArrayList getFeatures() {
        return this.features;
    }

    public void setFeatures(ArrayList features) {
        this.features = features;
    }

    public boolean hasFeature() {
        boolean feature = false;
        if ((this.features != null) && this.features.contains(usageFeature))
            feature = true;
        return feature;
    }

    /**
     * For features ["ivoryserverusage", "25"] this returns 25; a non-numeric next entry or an
     * absent feature gives 0.
     */
    public int getFeatureLimit() {
        int idx = 0;
        int limit = 0;

        if (this.features != null) {
            idx = this.features.indexOf(usageFeature);
            // indexOf gives -1 when the name is absent, so idx + 1 > 0 means it was found; if the
            // name is the last entry, get(idx+1) throws IndexOutOfBoundsException to the caller.
            if (idx + 1 > 0) {
                try {
                    limit = Integer.parseInt((String)this.features.get(idx+1));
                } catch (NumberFormatException e) {
                    limit = 0;
                }
            }
        }
        return limit;
    }

    public String getMachine() {
        return this.machine;
    }

    public void setMachine(String machine) {
        this.machine = machine;
    }

    public String getCompany() {
        return this.company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    /**
     * A key must be set whenever trial is true, because hasKey is only called on that path.
     */
    public Calendar getExpiry() {
        if (isTrial() && this.key.hasKey())
            return this.key.getExpiry();
        else
            return this.expires;
    }

    public void setExpires(Calendar expires) {
        this.expires = expires;
    }

    public boolean isSite() {
        return this.site;
    }

    public void setSite(boolean site) {
        this.site = site;
    }

    public boolean isTrial() {
        return this.trial;
    }

    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public LicenseKey getKey() {
        return this.key;
    }

    public void setKey(LicenseKey key) {
        this.key = key;
    }

    /**
     * A trial with a key uses the key's own expiry with no grace; otherwise a license expiring on
     * day D counts as expired only once now is after D plus trialDays.
     */
    public boolean isExpired() {
        if (isTrial() && this.key.hasKey())
            return this.key.isExpired();
        else {
            // Calendar is mutable, so the grace days are added to a copy to leave the stored
            // expiry unchanged.
            Calendar expire = (Calendar)getExpiry().clone();
            expire.add(Calendar.DAY_OF_YEAR, trialDays);
            Calendar now = Calendar.getInstance();
            return now.after(expire);
        }
    }

    /**
     * Returns true if the current date is after the expiry date but
     * still within the following trialDays days.
     *
     * @return boolean true if within the period after the expiry date
     */
    public boolean isTrialActive() {
        Calendar expire = (Calendar)getExpiry().clone();
        expire.add(Calendar.DAY_OF_YEAR, trialDays);
        Calendar now = Calendar.getInstance();
        // True only strictly between the expiry instant and expiry plus trialDays; isExpired uses
        // the same bound, so the two never both hold.
        return now.after(getExpiry()) && now.before(expire);
    }

    /**
     * Returns the expiry date in text format.
     *
     * @return String expiry date
     */
    public String getExpiryText() {
        // Four or more M letters make SimpleDateFormat print the full month name, followed by a
        // two-digit day and a four-digit year.
        SimpleDateFormat format = new SimpleDateFormat("MMMMMMMMMMMMM dd, yyyy");
        return format.format(getExpiry().getTime());
    }

    public boolean isFullLicense() {
        // True only for a valid license that is expired, marked trial, and whose key year is below
        // 1981 according to isOldVersion.
        if (getStatus() == STATUS_LABEL) {
            if (isExpired() && isTrial() && this.key.isOldVersion())
                return true;
        }
        return false;
    }

    /**
     * Always returns null.
     *
     * @return String null
     */
    public String getNote() {
        String note=null;
        return note;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getFlags() {
        return this.flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public Exception getError() {
        return this.error;
    }

    public void setError(Exception e) {
        this.error = e;
    }

    public String getMessage() {
        IvoryServerConstants cnst = ServerUtil.getMessages();

        String message = null;
        // Every STATUS constant has a case; the result is null only for an unknown flag value or a
        // valid license that has not expired.
        switch (this.status) {
            case STATUS_FILEMISSING:
                message = cnst.getLicenseFileMissingMsg();
                break;
            case STATUS_KEYMISSING:
                message = cnst.getEmptyLicenseKeyMsg();
                break;
            case STATUS_SIGNVERIFY:
                message = cnst.getSignatureVerifyMsg();
                break;
            case STATUS_KEYFORMAT:
                message = cnst.getKeyFormatMsg();
                break;
            // The literal 8 equals STATUS_LICENSE.
            case 8:  // STATUS_LICENSE = 8;
                switch (this.flags) {
                    case FLGR_COMPANYDEF:
                        message = cnst.getCompanyNotDefinedMsg();
                        break;
                    case FLGR_INDIVIDUALNOIP:
                        message = cnst.getIndividualNoIpMsg();
                        break;
                    case FLGR_MACHNOTFOUND:
                        String matchMsg;
                        String ipMsg=null;
                        // Lists the host's IPv4 addresses so the message shows what the license's
                        // Machine value was compared against.
                        ArrayList addrs = getMachineAddresses();
                        if (addrs.size() > 0) {
                           for (int i=0; i < addrs.size(); i++) {
                              InetAddress addr = (InetAddress)addrs.get(i);
                              // ipMsg starts null, so the first address is assigned and later ones
                              // are appended; addresses A and B give "A, B".
                              if (i > 0)
                                 ipMsg = ipMsg+", "+addr.getHostAddress();
                              else
                                 ipMsg = addr.getHostAddress();
                           }
                           matchMsg = "None of the IP addresses "+ipMsg+" match IP address, "+this.machine+", defined in license.";
                        } else
                           matchMsg = "Cannot obtain IP address of machine, unable to perform license check.";
                        message = matchMsg;
                        break;
                    // The literal 8 equals FLGR_NOTSERVERLIC.
                    case 8:  // FLGR_NOTSERVERLIC = 8;
                        message = cnst.getStudioLicenseMsg();
                        break;
                }
                break;
            case 16:  // STATUS_CORRUPTED = 16;
                message = cnst.getLicenseReadErrorMsg();
                break;
            // A valid license yields text only once expired; an expired trial gets one of two
            // messages depending on whether its key is an old version.
            case STATUS_LABEL:
                if (isExpired()) {
                    if (isTrial()) {
                        if (this.key.isOldVersion())
                            message = cnst.getTrialExpiredMsg();
                        else
                            message = cnst.getExpiredTrialMsg();
                    } else
                        message = cnst.getPermanentExpiredMsg();
                }
                break;
        }

        return message;
    }

    public String getDescription() {
        String desc = null;

        try {
            // An empty or missing machine gives the company alone; otherwise "machine, company",
            // where a null company is concatenated as the text "null".
            if ((this.machine == null) || (this.machine.length() == 0))
                desc = this.company;
            else
                desc = this.machine+", "+this.company;
        } catch (Exception e) {}

        return desc;
    }

    /**
     * Elements that are absent leave their defaults; any exception, such as unreadable XML, a
     * non-integer version or a bad Expires date, makes the whole result null instead of partly
     * filled.
     */
    public static LicenseInfo load(InputStream in) {
        LicenseInfo license = new LicenseInfo();
        SAXBuilder builder = new SAXBuilder();

        try {
            Element root = builder.build(in).getRootElement();

            Attribute ver = root.getAttribute("version");
            if (ver != null) {
                license.setVersion(ver.getIntValue());
            }

            Element elem = root.getChild("Machine");
            if (elem != null) {
                license.setMachine(elem.getValue());
            }

            elem = root.getChild("Company");
            if (elem != null) {
                license.setCompany(elem.getValue());
            }

            elem = root.getChild("Expires");
            if (elem != null) {
                // Expires is parsed as yyyy-MM-dd, giving midnight local time on that day.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                Calendar cal = Calendar.getInstance();
                cal.setTime(df.parse(elem.getValue()));
                license.setExpires(cal);
            }

            elem = root.getChild("Site");
            if (elem != null) {
                // Boolean.valueOf is true only for "true" in any letter case, so any other text
                // means false.
                license.setSite(Boolean.valueOf(elem.getValue()).booleanValue());
            }

            elem = root.getChild("Trial");
            if (elem != null) {
                license.setTrial(Boolean.valueOf(elem.getValue()).booleanValue());
            }

            elem = root.getChild("Type");
            if (elem != null) {
                // Type text other than exactly "Server" or "Studio" leaves the type unchanged.
                if (elem.getValue().equals("Server"))
                    license.setType(TYPE_SERVER);
                else if (elem.getValue().equals("Studio"))
                    license.setType(TYPE_STUDIO);
            }

            elem = root.getChild("Features");
            if (elem != null) {
                // Only direct Feature children are read, in document order, which getFeatureLimit
                // relies on to find a limit right after its feature name.
                List list = elem.getChildren("Feature");
                ArrayList features = new ArrayList();
                for (int i = 0; i < list.size(); i++) {
                    Element feature = (Element) list.get(i);
                    features.add(feature.getValue());
                }
                license.setFeatures(features);
            }


        } catch (Exception e) {
            license = null;
        }

        return license;
    }

     /**
      * Walks every network interface, loopback included, and keeps only IPv4 addresses; an
      * exception part way through returns the addresses gathered so far.
      */
     public ArrayList getMachineAddresses() {
         ArrayList ipAddrs = new ArrayList();
         try {
             Enumeration ifaces = NetworkInterface.getNetworkInterfaces();
             while (ifaces.hasMoreElements()) {
                 NetworkInterface iface = (NetworkInterface)ifaces.nextElement();
                 Enumeration iaddrs = iface.getInetAddresses();

                 while (iaddrs.hasMoreElements()) {
                     InetAddress iaddr = (InetAddress)iaddrs.nextElement();
                     if (iaddr instanceof Inet4Address)
                        ipAddrs.add(iaddr);
                  }
            }
         } catch (Exception e) {
            System.out.println("e: "+e);
         }
         return ipAddrs;
     }

    public void updateStatus() {
        boolean valid = true;

        // Checks run in order and stop at the first failure, so exactly one flag is set per
        // invalid license; site licenses skip the machine check.
        if (getType() != TYPE_SERVER) {
            valid = false;
            setFlags(FLGR_NOTSERVERLIC);
        } else if (this.company == null || this.company.length() == 0) {
            valid = false;
            setFlags(FLGR_COMPANYDEF);
        } else if (!this.site) {
             // a non-site license must name a machine
             if (this.machine == null || this.machine.length() == 0) {
                 valid = false;
                 setFlags(FLGR_INDIVIDUALNOIP);
             } else {
                 // check machine against the local IPv4 addresses
                 boolean macFound = false;
                 String macAddr;
                 ArrayList ips = getMachineAddresses();
                 for (int i=0; i < ips.size(); i++) {
                     InetAddress addr = (InetAddress)ips.get(i);
                     macAddr = addr.getHostAddress();
                     // Machine is compared with each address's dotted text form, so it matches
                     // only when the license names an IPv4 literal.
                     if (this.machine.equalsIgnoreCase(macAddr)) {
                         macFound = true;
                         break;
                     }
                 }
                 if (!macFound) {
                     valid = false;
                     setFlags(FLGR_MACHNOTFOUND);
                 }
             }
         }

         // On success the flags field is left as it was.
         setStatus(valid?STATUS_LABEL:STATUS_LICENSE);
    }
}
