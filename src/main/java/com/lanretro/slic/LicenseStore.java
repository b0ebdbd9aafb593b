/*
 * Keeps an in-memory list of license entries, fills it from named resources or directories through
 * XmlLicenseLoader, and prunes entries that are stale, invalid, disabled or duplicated. check()
 * answers a license query in stages: gatherGrants collects the entries' feature grants,
 * removeFailing drops those that fail a relaxed validation, selectBest picks one by end date, and
 * previousByDate and nextByDate find its neighbours before all of these go to the license. Other
 * methods load a second temporary store and compare its entries with the stored ones by serial and
 * fulfillment id, sum meter counts, or write the list back out as XML. The entries list is the
 * shared state: it stays null until something is added, and computeLimit, anyInvalid,
 * toBlockString, describeFeatures and isSuperseded iterate it without a null check, so they expect
 * at least one entry to have been added first.
 */
package com.lanretro.slic;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;
import java.util.logging.Level;

final class LicenseStore extends LicenseBase
{
    // encoded message table, decoded once when the class is loaded
    private static final String[] MESSAGES = decode(new String[] {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", ""
    });

    /**
     * Returns a new array of the same length, leaving the input untouched; each string is XORed
     * character by character with a mask picked by the character's position modulo 5, and because
     * XOR undoes itself the same routine also turns plain text into this form.
     */
    private static String[] decode(String[] encoded)
    {
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; ++n)
        {
            char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; ++k)
            {
                int mask;
                // The masks repeat every five characters: position 6 gives 6 % 5 = 1 and mask 35,
                // and position 12 gives 2 and mask 81.
                switch (k % 5)
                {
                case 0:
                    mask = 37;
                    break;
                case 1:
                    mask = 35;
                    break;
                case 2:
                    mask = 81;
                    break;
                case 3:
                    mask = 47;
                    break;
                default:
                    mask = 125;
                    break;
                }
                chars[k] = (char) (chars[k] ^ mask);
            }
            // Interning lets equal decoded strings share one instance.
            decoded[n] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Stays null when the logger-only constructor is used; temporary stores built by loadSource,
     * checkSource, verifyAll and isRegistered take this manager over.
     */
    private SlsPassphraseManager passphraseManager = null;
    private LicenseLogger logger = null;
    /**
     * Created lazily by addAll or addEntry, so null means nothing has been added yet.
     */
    private LinkedList<LicenseEntry> entries = null;
    /**
     * gatherGrants validates with this fixed value rather than the options it is given; 32 is
     * 0x20, the same bit it tests to decide whether to validate at all.
     */
    private final LicenseOptions options =
        new LicenseOptions(32);

    /**
     * Built by initQueue during construction and replaceable afterwards through setQueue.
     */
    private QueueState queue;

    private void initQueue()
    {
        queue = new QueueState(3);
    }

    // called after an entry has been added; does nothing.
    private void onEntryAdded()
    {
        // do nothing
    }

    // ---------------------------------------------------
    // initialize an empty store with the specified
    // passphrase manager.
    // ---------------------------------------------------
    LicenseStore(SlsPassphraseManager pm, LicenseLogger lg)
        throws SlicException
    {
        // The chained constructor sets up the queue and logger before the passphrase manager is
        // stored.
        this(lg);
        passphraseManager = pm;
    }

    // ---------------------------------------------------
    // initialize an empty store with the specified
    // logger.
    // ---------------------------------------------------
    LicenseStore(LicenseLogger lg)
        throws SlicException
    {
        initQueue();
        logger = lg;
    }

    // remove entries without a fulfillment or serial id,
    // entries reported stale, and entries that cannot be read.
    private final void removeStale()
    {

        // A store with no list yet has nothing to remove.
        if (null != entries)
        {
            ListIterator<LicenseEntry> i = entries.listIterator();
        
            while (i.hasNext())
            {
                LicenseEntry e = i.next();
        
                try
                {
                    // The checks short-circuit in this order, so isStale is reached only for
                    // entries that carry both ids.
                    if (e.getAttribute(TemporaryLicenseManager.SLIC_FULFILLMENT_ID) == null ||
                        e.getAttribute(TemporaryLicenseManager.SLIC_SERIAL_ID) == null ||
                        e.isStale())
                    {
                        // Removing through the iterator lets the list shrink during the walk
                        // without a ConcurrentModificationException.
                        i.remove();
                    }
                }
                catch (SlicException x)
                {
                    // An entry whose attributes cannot be read is dropped just as a stale one is.
                    i.remove();
                }
            }
        }
    }

    /**
     * Drops every entry whose isValid reports false; a null list is left alone.
     */
    private final void removeInvalid()
    {

        if (null != entries)
        {
            ListIterator<LicenseEntry> i = entries.listIterator();
        
            while (i.hasNext())
            {
                LicenseEntry e = i.next();
                
                if (!e.isValid())
                {
                    i.remove();
                }
            }
        }
    }

    // remove disabled entries.
    private final void removeDisabled()
    {

        if (null != entries)
        {
            ListIterator<LicenseEntry> i = entries.listIterator();
        
            while (i.hasNext())
            {
                LicenseEntry e = i.next();
                
                if (e.isDisabled())
                {
                    i.remove();
                }
            }
        }
    }

    // drop incoming entries that duplicate stored ones.
    private final void removeRejected(LinkedList<LicenseEntry> incoming)
    {
        // validate before decorating
        if (null == incoming || 0 == incoming.size())
        {
            // Logs at SEVERE and keeps nothing back; addAll already returns early on empty input,
            // so this path only runs for other callers.
            logger.logp(
                Level.SEVERE,
                this.toString(),
                MESSAGES[27],
                MESSAGES[26]);
            return;
        }

        ListIterator<LicenseEntry> i = incoming.listIterator();
        while (i.hasNext())
        {
            LicenseEntry e = i.next();

            try
            {
                // isDuplicate compares against the entries already stored, not against the other
                // incoming ones.
                if (isDuplicate(e))
                {
                    i.remove();
                }
            }
            catch (SlicException x)
            {
                // The first read error ends the scan, so later incoming entries are kept without
                // being checked.
                break;
            }
        }
    }

    // collect all grants that pass, sorted when there is more
    // than one. grants are only validated when option bit 0x20
    // is set; otherwise the last status is reused.
    private LinkedList<FeatureLicense> gatherGrants(
        LinkedList<LicenseEntry> files,
        License license,
        LicenseOptions opts)
    {
        // validate before decorating
        if (null == files)
        {
            // A null list yields null; check only calls this with a non-null list, so it always
            // gets a list back.
            logger.logp(
                Level.SEVERE,
                this.toString(),
                MESSAGES[1],
                MESSAGES[0]);
            return null;
        }

        // Example: an option value of 0x23 has bit 0x20 set, so each grant is validated; 0x03
        // leaves it clear.
        boolean checkGrants = (0 != (opts.getOption() & 0x20));

        LinkedList<FeatureLicense> grants = new LinkedList<FeatureLicense>();

        // One status is shared by all grants; with validation off it keeps its initial 0
        // throughout, so isSuccess(0) decides every grant alike.
        int status = 0;
        ListIterator<LicenseEntry> i = files.listIterator();
        while (i.hasNext())
        {
            LinkedList<FeatureLicense> features = i.next().getFeatures();

            ListIterator<FeatureLicense> j = features.listIterator();

            while (j.hasNext())
            {
                FeatureLicense grant = j.next();

                if (checkGrants)
                {
                    status = grant.validate(license, options);
                }

                if (SlicException.isSuccess(status))
                {
                    grants.add(grant);
                }
            } // end while j hasNext

        } // end while i hasNext

        // Sorting by GrantComparator fixes the order that removeFailing, selectBest and
        // previousByDate later walk.
        if (grants.size() > 1)
        {
            Collections.sort(grants, GrantComparator.getInstance());
        }

        return grants;
    }

    // remove grants that fail validation without the two low
    // option bits, and return their combined status.
    private int removeFailing(
        LinkedList<FeatureLicense> grants,
        License license,
        LicenseOptions opts)
    {
        // validate before decorating
        if (null == grants)
        {
            // A null list is logged and reported as status 1, the same value returned when no
            // grant fails.
            logger.logp(
                Level.SEVERE,
                this.toString(),
                MESSAGES[15],
                MESSAGES[7]);
            return 1;
        }

        // Failure results are folded into this with combineStatus, so the return value reflects
        // every grant removed.
        int status = 1;
        ListIterator<FeatureLicense> i = grants.listIterator();
        while (i.hasNext())
        {
            FeatureLicense grant = i.next();

            // Validation runs with the two lowest option bits cleared, e.g. 0x23 becomes 0x20, on
            // a fresh options object so the caller's is unchanged.
            int result =
                grant.validate(
                    license,
                    new LicenseOptions(opts.getOption() & ~3));

            if (SlicException.isFailure(result))
            {
                status = SlicException.combineStatus(status, result);
                // Removing here leaves only passing grants for selectBest and the neighbour
                // search.
                i.remove();
            }
        }

        return status;
    }

    private CheckResult selectBest(
        LinkedList<FeatureLicense> grants,
        License license,
        LicenseOptions opts)
    {
        // validate before decorating
        if (null == grants)
        {
            // A null list yields null rather than a CheckResult.
            logger.logp(
                Level.SEVERE,
                this.toString(),
                MESSAGES[8],
                MESSAGES[7]);
            return null;
        }

        FeatureLicense best = null;
        FeatureLicense failed = null;
        // This starting status is the same value check returns for an empty store, and failures
        // are combined onto it.
        int status = -2147483629;
        ListIterator<FeatureLicense> i = grants.listIterator();
        while (i.hasNext())
        {
            FeatureLicense current = i.next();
            int result = current.validate(license, opts);

            if (SlicException.isFailure(result))
            {
                // failures only count while no passing grant is known
                if (null == best)
                {
                    status = SlicException.combineStatus(status, result);
                    // failed remembers the grant whose own result equals the combined status, so
                    // it is returned with that status when nothing passes.
                    if (result == status)
                    {
                        failed = current;
                    }
                }
                continue;
            }

            Date endDate = current.getEndDate();
            // an empty end date means unconditional access
            if (null == endDate)
            {
                // The first passing grant with no end date wins at once, whatever comes after it;
                // this also means any best kept below always has a non-null end date.
                return new CheckResult(current, 0);
            }

            // Example: best and current both end on the same day; current replaces best only if
            // best is flagged, otherwise the earlier grant in list order is kept.
            if (null != best && best.getEndDate().equals(endDate))
            {
                // same end date: replace a flagged best grant
                if (best.isFlagged())
                {
                    best = current;
                }
            }
            else if (null == best ||
                endDate.after(best.getEndDate()))
            {
                best = current;
            }
        }

        // With no passing grant the result carries the remembered failed grant, which can be null,
        // together with the combined failure status.
        return
            null == best
            ? new CheckResult(failed, status)
            : new CheckResult(best, 0);
    }

    // walk back from origin, taking each earlier grant that starts
    // before and does not end before the current start date.
    private FeatureLicense previousByDate(LinkedList<FeatureLicense> list, FeatureLicense origin)
    {
        // indexOf matches with equals; if origin is not found the index is -1, the loop never runs
        // and origin itself is returned.
        int index = list.indexOf(origin);
        FeatureLicense best = origin;
        Date bestDate = best.getStartDate();

        for (--index; index >= 0; --index)
        {
            // A null start date cannot be preceded, so the search stops at the grant that has it.
            if (null == bestDate)
            {
                return best;
            }

            FeatureLicense grant = list.get(index);

            Date nowStartDate = grant.getStartDate();
            Date nowEndDate = grant.getEndDate();

            // Example: the current best starts on day 10; an earlier grant from day 3 to day 12
            // both starts before and ends on or after day 10, so it becomes the best and the
            // search continues from day 3.
            if ((null == nowStartDate || nowStartDate.before(bestDate)) &&
                (null == nowEndDate || !nowEndDate.before(bestDate)))
            {
                // A taken grant with no start date ends the search on the next pass.
                bestDate = nowStartDate;
                best = grant;
            }
        }

        return best;
    }

    // walk forward from origin, taking each later grant that ends
    // after and does not start after the current end date.
    private FeatureLicense nextByDate(LinkedList<FeatureLicense> list, FeatureLicense origin)
    {
        // check calls this after sorting the grants with DateComparator, so it walks that order
        // rather than the GrantComparator order used by previousByDate.
        int index = list.indexOf(origin);
        FeatureLicense best = origin;
        Date bestDate = best.getEndDate();

        int last = list.size() - 1;
        int next;

        for (next = index + 1; next <= last; ++next)
        {
            // A null end date is open-ended, so no later grant can extend it.
            if (null == bestDate)
            {
                return best;
            }

            FeatureLicense grant = list.get(next);

            Date nowStartDate = grant.getStartDate();
            Date nowEndDate = grant.getEndDate();

            // Example: the best ends on day 20; a later grant from day 18 to day 30 ends after it
            // and starts no later, so the best moves to it and the target becomes day 30.
            if ((null == nowEndDate || nowEndDate.after(bestDate)) &&
                (null == nowStartDate || !nowStartDate.after(bestDate)))
            {
                bestDate = nowEndDate;
                best = grant;
            }
        }

        return best;
    }

    // check if trying to add a license with the same fid and serialId
    // in which case it is a duplicate and we shouldn't add it
    // return true if found duplicate, else false
    private boolean isDuplicate(LicenseEntry entry)
        throws SlicException
    {
        // validate before decorating
        if (null == entry)
        {
            // A null entry is logged and treated as a duplicate, so removeRejected drops it.
            logger.logp(
                Level.SEVERE,
                this.toString(),
                MESSAGES[12],
                MESSAGES[14]);
            return true;
        }

        // An empty store cannot hold a duplicate.
        if (null == entries || 0 == entries.size())
        {
            return false;
        }

        String fid = entry.getAttribute(TemporaryLicenseManager.SLIC_FULFILLMENT_ID);
        String sid = entry.getAttribute(TemporaryLicenseManager.SLIC_SERIAL_ID);

        ListIterator<LicenseEntry> i = entries.listIterator();

        while (i.hasNext())
        {
            LicenseEntry e = i.next();
            // The scan stops at the entry itself, by identity, so a stored entry is compared only
            // with the ones before it, while an entry not yet stored is compared with the whole
            // list.
            if (e == entry)
            {
                break;
            }

            String fidStored = e.getAttribute(TemporaryLicenseManager.SLIC_FULFILLMENT_ID);
            String sidStored = e.getAttribute(TemporaryLicenseManager.SLIC_SERIAL_ID);

            // This runs only when assertions are enabled.
            assert sidStored != null && fidStored != null;

            // Same serial id but a different fulfillment id is logged at INFO and the scan goes
            // on; only a match on both ids counts as a duplicate.
            if (sidStored.equals(sid))
            {
                if (!fidStored.equals(fid))
                {
                    logger.logp(
                        Level.INFO,
                        this.toString(),
                        MESSAGES[12],
                        MESSAGES[13] + sid + MESSAGES[9]);
                    continue;
                }

                logger.logp(
                    Level.INFO,
                    this.toString(),
                    MESSAGES[12],
                    MESSAGES[13] + sid + MESSAGES[11] + fid + MESSAGES[10]);

                return true;
            }
        }

        return false;
    }

    private final boolean matchesAny(
        String serialId,
        String fulfillmentId)
    {
        // A missing id on the query side counts as a match, which verifyAll and isRegistered both
        // inherit.
        if (null == serialId || null == fulfillmentId)
        {
            return true;
        }

        if (null != entries)
        {
            ListIterator<LicenseEntry> i = entries.listIterator();
        
            while (i.hasNext())
            {
                LicenseEntry e = i.next();

                if (null == e)
                {
                    continue;
                }
                
                try
                {
                    String fid = e.getAttribute(TemporaryLicenseManager.SLIC_FULFILLMENT_ID);
                    String sid = e.getAttribute(TemporaryLicenseManager.SLIC_SERIAL_ID);

                    // Stored entries whose two ids are both empty never match.
                    if (sid.length() <= 0 && fid.length() <= 0)
                    {
                        continue;
                    }

                    // Both the serial id and the fulfillment id must be equal for a match.
                    boolean matches = sid.equals(serialId);

                    if (!matches)
                    {
                        continue;
                    }

                    matches = fid.equals(fulfillmentId);

                    if (!matches)
                    {
                        continue;
                    }

                    return true;
                }
                catch (SlicException x)
                {
                    // Entries whose attributes cannot be read are skipped rather than failing the
                    // search.
                    continue;
                }
            }
        }

        return false;
    }

    // true if another entry with the same serial id has a longer
    // sign date, or the same sign date and a larger fulfillment id.
    private final boolean isSuperseded(LicenseEntry entry)
        throws SlicException
    {
        // A null entry, or one with an empty serial id, is never superseded.
        if (null == entry)
        {
            return false;
        }

        String sidMatch = entry.getAttribute(TemporaryLicenseManager.SLIC_SERIAL_ID);
        if (sidMatch.length() <= 0)
        {
            return false;
        }

        ListIterator<LicenseEntry> i = entries.listIterator();

        while (i.hasNext())
        {
            LicenseEntry em = i.next();

            // The entry is skipped by identity, so only other entries with the same serial id are
            // compared.
            if (em == entry)
            {
                continue;
            }

            try
            {
                if (!sidMatch.equals(em.getAttribute(TemporaryLicenseManager.SLIC_SERIAL_ID)))
                {
                    continue;
                }

                String nd = entry.getAttribute(TemporaryLicenseManager.SLIC_SIGN_DATE);
                String od = em.getAttribute(TemporaryLicenseManager.SLIC_SIGN_DATE);

                // Only string lengths are compared here: a nine-character sign date on another
                // entry beats an eight-character one on this entry.
                if (nd.length() > 0 && od.length() > 0 && od.length() > nd.length())
                {
                    return true;
                }

                // Unless both sign dates are non-empty and equal, this other entry does not
                // supersede, even when its date has the same length but a different value.
                if (nd.length() <= 0 || od.length() <= 0 || !od.equals(nd))
                {
                    continue;
                }

                String nfid = entry.getAttribute(TemporaryLicenseManager.SLIC_FULFILLMENT_ID);
                // Fulfillment ids compare as numbers, so "12" beats "9"; a non-numeric id throws
                // NumberFormatException, which the catch below does not handle.
                double of = Double.parseDouble(
                    em.getAttribute(TemporaryLicenseManager.SLIC_FULFILLMENT_ID));
                double nf = Double.parseDouble(nfid);

                if (of > nf)
                {
                    return true;
                }
            }
            catch (SlicException x)
            {
                continue;
            }
        }

        return false;
    }

    // load the contents of the specified sourceName into this
    // LicenseStore.
    final void loadSource(String sourceName, boolean resetVerify)
        throws SlicException
    {
        // The message differs for a null name and an empty one, and the same message is both
        // logged and thrown.
        if (null == sourceName || 0 == sourceName.length())
        {
            logger.logp(Level.SEVERE, this.toString(), MESSAGES[17], (null == sourceName ? MESSAGES[16] : MESSAGES[18]));

            throw new SlicException(
                -2147483644,
                (null == sourceName ? MESSAGES[16] : MESSAGES[18]));
        }
        // Loading into a temporary store lets invalid entries be dropped before anything reaches
        // this store.
        LicenseStore l = new LicenseStore(
            passphraseManager, logger);
        l.load(sourceName);
        l.removeInvalid();
        if (null != l.entries && 0 != l.entries.size())
        {
            // When requested, every loaded entry is flagged with setResetVerify before it is
            // merged.
            if (resetVerify)
            {
                ListIterator<LicenseEntry> i = l.entries.listIterator();
                while (i.hasNext())
                {
                    i.next().setResetVerify(true);
                }
            }
            // addAll drops loaded entries that duplicate stored ones before appending the rest.
            addAll(l.entries);
        }
        else
        {
            // A source that yields no valid entries is logged at WARNING and turned into an
            // exception.
            logger.logp(
                Level.WARNING,
                this.toString(),
                MESSAGES[17],
                MESSAGES[19]);
            throw new SlicException(
                -2147483627,
                MESSAGES[19]);
        }
    }

    // load the source and remove the stored entries that
    // match any of its entries.
    final boolean checkSource(String sourceName)
        throws SlicException
    {
        if (null == sourceName || 0 == sourceName.length())
        {
            logger.logp(Level.SEVERE,
                this.toString(),
                MESSAGES[29],
                (null == sourceName ? MESSAGES[16] : MESSAGES[18]));
            throw new SlicException(
                -2147483644,
                (null == sourceName ? MESSAGES[16] : MESSAGES[18]));
        }
        LicenseStore l = new LicenseStore(
            passphraseManager, logger);
        l.load(sourceName);
        // The loaded entries are not filtered first; the result tells whether any stored entry was
        // removed.
        return removeMatching(l.entries);
    }

    // remove stored entries whose serial and fulfillment ids
    // match an entry of the test list.
    boolean removeMatching(LinkedList<LicenseEntry> test)
    {
        boolean removed = false;
        
        // A null or empty test list removes nothing and returns false.
        if (null != test && 0 != test.size())
        {
            if (null == entries)
            {
                return false;
            }

            ListIterator<LicenseEntry> i = entries.listIterator();

            while (i.hasNext())
            {
                LicenseEntry stored = i.next();

                ListIterator<LicenseEntry> j = test.listIterator();

                while (j.hasNext())
                {
                    LicenseEntry tested = j.next();

                    try
                    {
                        // Entries that are not removable are skipped for every tested entry.
                        if (!stored.isRemovable())
                        {
                            continue;
                        }

                        if (!stored.getAttribute(
                            TemporaryLicenseManager.SLIC_SERIAL_ID).equals(
                                tested.getAttribute(
                                    TemporaryLicenseManager.SLIC_SERIAL_ID)))
                        {
                            continue;
                        }

                        if (!stored.getAttribute(
                            TemporaryLicenseManager.SLIC_FULFILLMENT_ID).equals(
                                tested.getAttribute(
                                    TemporaryLicenseManager.SLIC_FULFILLMENT_ID)))
                        {
                            continue;
                        }

                        // After removing through the outer iterator, the break moves on to the
                        // next stored entry so the removed one is not compared again.
                        i.remove();
                        removed = true;
                        break;
                    }
                    catch (SlicException x)
                    {
                        // A read error is logged and the next tested entry is tried.
                        logger.logp(
                            Level.SEVERE,
                            this.toString(),
                            MESSAGES[29],
                            MESSAGES[28] + x.toString());
                    }
                }
            }
        }

        return removed;
    }

    // ensure that all entries of the loaded resource
    // match a stored entry
    final boolean verifyAll(String resName)
        throws SlicException
    {
        LicenseStore l = new LicenseStore(
            passphraseManager, logger);
        l.load(resName);
        // A resource that adds no entries leaves the list null and fails verification.
        if (null == l.entries)
        {
            return false;
        }

        ListIterator<LicenseEntry> i = l.entries.listIterator();

        boolean matches;
        while (i.hasNext())
        {
            LicenseEntry e = i.next();
            // Because matchesAny accepts missing ids, an entry without a serial or fulfillment id
            // passes; an exception from getAttribute propagates.
            matches = matchesAny(
                    e.getAttribute(TemporaryLicenseManager.SLIC_SERIAL_ID),
                    e.getAttribute(TemporaryLicenseManager.SLIC_FULFILLMENT_ID));
            if (!matches)
            {
                return false;
            }
        }

        return true;
    }

    // remove stale and invalid entries
    final void refresh(boolean bRemoveDisabled)
    {
        // Stale entries go first, then disabled ones if asked, and invalid ones last.
        removeStale();
        if (bRemoveDisabled)
        {
            removeDisabled();
        }
        removeInvalid();
    }

    // populate this object with the contents of some entries
    void addAll(LinkedList<LicenseEntry> incoming)
    {
        // validate before decorating
        if (null == incoming || 0 == incoming.size())
        {
            // Nothing to add leaves a null list as null.
            return;
        }
        else if (null == entries)
        {
            // ensure that the entries reference is
            // created for this object if it does
            // not already exist.
            entries = new LinkedList<LicenseEntry>();
        }

        // drop any that duplicate stored entries
        removeRejected(incoming);
        // removeRejected may have shrunk incoming; unlike addEntry, the appended entries are not
        // linked back to this store with setStore.
        entries.addAll(incoming);
    }

    // determine the best grant for the license, and hand the
    // neighbouring grants to the license.
    final CheckResult check(License license, LicenseOptions opts)
    {
        // An empty store logs at INFO and reports the same status selectBest starts from, with no
        // feature.
        if (null == entries || 0 == entries.size())
        {
            logger.logp(Level.INFO,
                this.toString(),
                MESSAGES[24],
                MESSAGES[25]);
            return new CheckResult(
                null,
                -2147483629);
        }

        // look for the best fit match according to spec.
        LinkedList<FeatureLicense> grants =
            gatherGrants(entries, license, opts);

        // gatherGrants returns null only for a null list, which the check above rules out.
        int size = grants.size();

        if (size <= 0)
        {
            String featureName = license.getFeatureName();

            logger.logp(Level.INFO,
                this.toString(),
                MESSAGES[24],
                MESSAGES[22] + featureName + MESSAGES[21]);
            return new CheckResult(
                null,
                -2147483629);
        }

        // Failing grants are removed in place, and their combined status is kept for the case
        // where none remain.
        int status = removeFailing(grants, license, opts);

        if (grants.size() <= 0)
        {
            String featureName = license.getFeatureName();

            logger.logp(Level.INFO,
                this.toString(),
                MESSAGES[24],
                MESSAGES[23] + featureName + MESSAGES[20]);
            return new CheckResult(
                null,
                status);
        }

        // selectBest validates again with the full options, so a grant kept by removeFailing can
        // still fail here.
        CheckResult result = selectBest(grants, license, opts);

        FeatureLicense best = result.getFeature();

        // determine which came before.
        FeatureLicense prev = previousByDate(grants, best);
        // sort all the grants to determine what came after.
        Collections.sort(grants, DateComparator.getInstance());
        // nextByDate needs the DateComparator order, which also becomes the list handed to the
        // license.
        FeatureLicense next = nextByDate(grants, best);

        license.setGrants(prev, best, next, grants);

        return result;
    }

    final SlsPassphraseManager getPassphraseManager()
    {
        return passphraseManager;
    }

    final void load(String resName)
        throws SlicException
    {
        loadEntries(resName, null, false);
    }

    final void loadWithKey(String resName, String resKey)
        throws SlicException
    {
        loadEntries(resName, resKey, false);
    }

    final void loadEntries(String resName, String resKey, boolean remFrom)
        throws SlicException
    {
        // The loader adds what it reads straight into this store.
        XmlLicenseLoader loader = new XmlLicenseLoader(logger);
        try
        {
            loader.loadString(this, resName, resKey, remFrom);
        }
        catch (SlicException a)
        {
            logger.logp(
                Level.WARNING,
                this.toString(),
                MESSAGES[4],
                MESSAGES[6] + resName + MESSAGES[2] + a.toString());
            // The original status is kept while the message wraps the original error text.
            throw new SlicException(a.getStatus(),
                MESSAGES[5] + a.toString());
        }
    }

    final void loadDirectory(File dir)
        throws SlicException
    {
        // Only files accepted by FileFilter are read.
        File[] f = dir.listFiles(FileFilter.getInstance());

        XmlLicenseLoader loader = new XmlLicenseLoader(logger);
        for (int i = 0; i < f.length; ++i)
        {
            try
            {
                // Each file is loaded on its own; a failure is logged at WARNING and the remaining
                // files are still read.
                loader.loadFile(this, f[i]);
            }
            catch (SlicException e)
            {
                logger.logp(
                    Level.WARNING,
                    this.toString(),
                    MESSAGES[4],
                    MESSAGES[3] + f[i].getPath() + MESSAGES[2] + e.toString());
            }
        }
    }

    final void addEntry(LicenseEntry e)
    {
        if (null == entries)
        {
            entries = new LinkedList<LicenseEntry>();
        }
        entries.add(e);
        // The entry is linked back to this store, which is not done for entries appended by
        // addAll.
        e.setStore(this);

        onEntryAdded();
    }

    final LinkedList<LicenseEntry> getEntries()
    {
        // Returns the live list, possibly null, so changes made by a caller affect this store.
        return entries;
    }

    // join the named property of every grant that passes
    // validation; null if none was found.
    final String describeFeatures(License license, String s)
    {
        // The set keeps each distinct property value once, no matter how many grants carry it.
        Set<String> features = new HashSet<String>();
        for (LicenseEntry entry : this.entries)
        {
            for (FeatureLicense feature : entry.getFeatures())
            {
                // Grants are validated with the license's own options rather than the store's
                // fixed ones.
                LicenseOptions opts = license.getOptions();
                if (SlicException.isSuccess(feature.validate(license, opts)))
                {
                    try
                    {
                        String property = feature.getProperty(s);
                        if (null != property)
                        {
                            features.add(property);
                        }
                    }
                    catch (SlicException x)
                    {
                        // skip grants whose property cannot be read
                    }
                }
            }
        } // end for entry

        if (0 < features.size())
        {
            String[] values = features.toArray(new String[0]);
            StringBuilder builder = new StringBuilder();
            for (String value : values)
            {
                // Values follow the set's iteration order, not grant order; the identity test on
                // values[0] picks out only the first element because the set holds no two equal
                // strings.
                if (value != values[0])
                {
                    builder.append("");
                }
                builder.append(value);
            }
            return builder.toString();
        }
        return null;
    }

    final SlicException createError(
        License license,
        LicenseOptions opts,
        FeatureLicense feature)
    {
        return new SlicException(
            0);
    }

    // sum the meter counts of valid grants. unflagged grants of
    // entries that are not superseded are summed first; flagged
    // grants are summed separately and used when the first sum is zero.
    long computeLimit(License license)
    {
        // The list is iterated without a null check, so at least one entry must have been added.
        ListIterator<LicenseEntry> i = entries.listIterator();

        long total = 0;
        long flaggedTotal = 0;
        while (i.hasNext())
        {
            LicenseEntry entry = i.next();
            ListIterator<FeatureLicense> j = entry.getFeatures().listIterator();
            while (j.hasNext())
            {
                FeatureLicense grant = j.next();
                // 63 is 0x3F, with all six low option bits set.
                if (!SlicException.isSuccess(grant.validate(
                    license,
                    new LicenseOptions(63))))
                {
                    continue;
                }

                long count = grant.getMeterCount();
                boolean flag = grant.isFlagged();
                // An unflagged grant with Long.MAX_VALUE ends the sum at once; a flagged one pins
                // the flagged total at that value.
                if (Long.MAX_VALUE == count)
                {
                    if (!flag)
                    {
                        return Long.MAX_VALUE;
                    }

                    flaggedTotal = Long.MAX_VALUE;
                    continue;
                }

                // Zero and negative counts add nothing.
                if (0 >= count)
                {
                    continue;
                }

                if (flag)
                {
                    // The sum is clamped before it can overflow: with flaggedTotal at
                    // Long.MAX_VALUE - 5 and a count of 10, 5 < 10 sets it to Long.MAX_VALUE.
                    if (Long.MAX_VALUE - flaggedTotal < count)
                    {
                        flaggedTotal = Long.MAX_VALUE;
                        continue;
                    }

                    flaggedTotal += count;
                    continue;
                }

                boolean superseded = false;
                try
                {
                    // isSuperseded is computed again for each grant of the same entry; a read
                    // error skips only this grant.
                    superseded = isSuperseded(entry);
                }
                catch (SlicException x)
                {
                    continue;
                }

                if (superseded)
                {
                    continue;
                }

                // Example: with total at Long.MAX_VALUE - 3 and a count of 4, the headroom of 3 is
                // too small, so the maximum is returned.
                if (Long.MAX_VALUE - total < count)
                {
                    return Long.MAX_VALUE;
                }

                total += count;
            } // end while grant
        } // end while licenseEntry

        // Flagged grants count only when no unflagged grant added anything: totals of 0 and 7
        // return 7, while 5 and 7 return 5.
        if (0 < total)
        {
            return total;
        }

        return flaggedTotal;
    }

    final SlicException merge(LicenseStore clone)
    {
        // Each entry goes through addEntry, so it is re-linked to this store and, unlike addAll,
        // not checked for duplicates.
        ListIterator<LicenseEntry> i = clone.getEntries().listIterator();
        while (i.hasNext())
        {
            LicenseEntry e = i.next();
            addEntry(e);
        }

        return newFailure();
    }

    final void reset()
    {
        QueueState q = queue;

        initQueue();
        queue = q;
    }

    final void setQueue(QueueState q)
    {
        queue = q;
    }

    final SlicException newError()
    {
        return new SlicException(0);
    }

    final SlicException newFailure()
    {
        return new SlicException(0);
    }

    final String toBlockString(boolean escape)
    {
        // The document is the prolog and root start tag, then each entry's XML in list order, then
        // the root end tag; entries is used without a null check.
        StringBuffer licenseBuffer = new StringBuffer(ElementNames.PROLOG);
        licenseBuffer.append(ElementNames.ROOT_START);
        ListIterator<LicenseEntry> i = entries.listIterator();
        while (i.hasNext())
        {
            licenseBuffer.append(i.next().toXml(escape));
        }
        licenseBuffer.append(ElementNames.ROOT_END);
        return licenseBuffer.toString();
    }

    final String toEscapedString(boolean wrapped)
    {
        StringBuffer buf = new StringBuffer(toBlockString(wrapped));

        // Each pass rescans the whole buffer for the combined marker and inserts after its first
        // character; the loop ends only once that insertion leaves no combined marker anywhere.
        int index = buf.indexOf(ElementNames.MARKER_HEAD + ElementNames.MARKER_TAIL);

        while (-1 != index)
        {
            buf.insert(index+1, ElementNames.MARKER_INSERT);
            index = buf.indexOf(ElementNames.MARKER_HEAD + ElementNames.MARKER_TAIL);
        }

        return new String(buf);
    }

    // true if any entry of the loaded resource matches a stored entry
    final boolean isRegistered(String resName)
        throws SlicException
    {
        LicenseStore l = new LicenseStore(
            passphraseManager, logger);
        l.load(resName);
        LinkedList<LicenseEntry> elements = l.getEntries();
        // A resource that adds no entries is never registered.
        if (null == elements || 0 == elements.size())
        {
            return false;
        }

        ListIterator<LicenseEntry> i = elements.listIterator();

        while (i.hasNext())
        {
            LicenseEntry e = i.next();
            // matchesAny accepts a missing id, so any loaded entry without a serial or fulfillment
            // id counts as registered at once.
            if (matchesAny(
                e.getAttribute(TemporaryLicenseManager.SLIC_SERIAL_ID),
                e.getAttribute(TemporaryLicenseManager.SLIC_FULFILLMENT_ID)))
            {
                return true;
            }
        }

        return false;
    }

    // true as soon as one entry is not valid
    final boolean anyInvalid()
    {
        // The list is used without a null check, and the scan stops at the first invalid entry.
        ListIterator<LicenseEntry> i = entries.listIterator();

        while (i.hasNext())
        {
            if (!i.next().isValid())
            {
               return true;
            }
        }

        return false;
    }

} // end LicenseStore
