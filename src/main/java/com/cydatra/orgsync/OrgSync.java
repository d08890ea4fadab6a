/*
 * Synchronizes people, articles and files between two organizations from the command line, and
 * advances both organizations' last-synchronized marks only when every expected step succeeded.
 * main parses and validates the arguments, builds both Organization objects, optionally applies a
 * last-synchronized delta and then calls synchronize. synchronize runs synchronizeFiles first,
 * only when a selected kind changed since the last sync, and then the people and article steps.
 * Each step that succeeds ORs its SyncStep bit into the static synced field, which main then
 * compares with a mask built from the p and a options. synchronize and synchronizeFiles read the
 * static org1 and org2, so main must assign them first.
 */
package com.cydatra.orgsync;

public final class OrgSync
{
    /**
     * Bits are distinct powers of two so they can be ORed into one mask, with Nothing as the empty
     * mask; for example Person | File gives 5.
     */
    enum SyncStep
    {
        Nothing(0),
        Person(1),
        Article(2),
        File(4);

        final int bit;

        SyncStep(int bit)
        {
            this.bit = bit;
        }

        int bit() { return bit; }
    }

    private final static CLI cli = new CLI();
    /**
     * Starts empty and only gains bits from successful steps during this one run.
     */
    private static int synced = SyncStep.Nothing.bit();
    private static Organization org1;
    private static Organization org2;

    public static void main(String[] args)
    {
        if (!cli.parseArguments(args))
            return;
        if (cli.wannaSeeHelp())
        {
            cli.printHelp();
            return;
        }
        if (!cli.validateArguments())
            return;

        org1 = new Organization(cli.get("orga"), cli.get("keya"));
        org2 = new Organization(cli.get("orgb"), cli.get("keyb"));
        if (cli.has("lsd"))
        {
            // A non-numeric lsd value makes parseLong throw before any sync starts; the same delta
            // goes to both organizations.
            long delta = Long.parseLong(cli.get("lsd"));
            org1.lastSynchronizedDelta(delta);
            org2.lastSynchronizedDelta(delta);
        }
        synchronize();

        // The File bit is part of the mask in every branch: p and a give 7, only p gives 5, and
        // anything else, including neither option, gives 6.
        int expected = SyncStep.Nothing.bit;
        if (cli.has("p") && cli.has("a"))
            expected |= SyncStep.File.bit() | SyncStep.Person.bit() | SyncStep.Article.bit();
        else if (cli.has("p"))
            expected |= SyncStep.File.bit() | SyncStep.Person.bit();
        else
            expected |= SyncStep.File.bit() | SyncStep.Article.bit();

        // Exact equality is required, so any missing bit skips updating both marks.
        if (synced == expected)
        {
            org1.updateLastSynchronized();
            org2.updateLastSynchronized();
        }
    }

    private static void synchronize()
    {
        Person people = new Person(org1, org2);
        long org1PersonLastEdited = people.getLastEdited(org1);
        long org2PersonLastEdited = people.getLastEdited(org2);
        Article articles = new Article(org1, org2);
        long org1ArticleLastEdited = articles.getLastEdited(org1);
        long org2ArticleLastEdited = articles.getLastEdited(org2);

        // Files run before people and articles, and only if a selected kind has an edit newer than
        // that organization's last sync.
        if ((org1PersonLastEdited > org1.lastSynchronized() && cli.has("p")) ||
                (org2PersonLastEdited > org2.lastSynchronized() && cli.has("p")) ||
                (org1ArticleLastEdited > org1.lastSynchronized() && cli.has("a")) ||
                (org2ArticleLastEdited > org2.lastSynchronized() && cli.has("a")))
            synchronizeFiles();

        if (cli.has("p"))
        {
            // When neither side has edits newer than its last sync, nothing runs and the Person
            // bit stays unset.
            if ((org1PersonLastEdited <= org1.lastSynchronized()) && (org2PersonLastEdited <= org2.lastSynchronized()))
                System.out.println("success: all people are up-to-date!");
            else
            {
                // The filter has to be set before synchronize so it limits the listing.
                if (cli.has("pf"))
                    people.setFilter(cli.parseFilter("pf"));

                switch (people.synchronize())
                {
                    case Success:
                        System.out.println("success: people synchronized");
                        // Only Success sets the bit; NoChange and Error leave the mask incomplete.
                        synced |= SyncStep.Person.bit();
                        break;
                    case NoChange:
                        System.out.println("no change: there are no people to synchronize.");
                        break;
                    case Error:
                        System.out.println("error: failed to synchronize people!");
                        break;
                }
            }
        }

        if (cli.has("a"))
        {
            if ((org1ArticleLastEdited <= org1.lastSynchronized()) && (org2ArticleLastEdited <= org2.lastSynchronized()))
                System.out.println("success: all articles are up-to-date!");
            else
            {
                if (cli.has("af"))
                    articles.setFilter(cli.parseFilter("af"));

                switch (articles.synchronize())
                {
                    case Success:
                        System.out.println("success: articles synchronized");
                        synced |= SyncStep.Article.bit();
                        break;
                    case NoChange:
                        System.out.println("no change: there are no articles to synchronize.");
                        break;
                    case Error:
                        System.out.println("error: failed to synchronize articles!");
                        break;
                }
            }
        }
    }

    private static void synchronizeFiles()
    {
        // Any fsm value other than "all" or "none", in any letter case, keeps this OnlyAttached
        // default.
        File.FileSyncMode fileSyncMode = File.FileSyncMode.OnlyAttached;
        if (cli.has("fsm"))
        {
            String fsm = cli.get("fsm");
            if (fsm.equalsIgnoreCase("all"))
                fileSyncMode = File.FileSyncMode.All;
            else if (fsm.equalsIgnoreCase("none"))
                fileSyncMode = File.FileSyncMode.None;
        }

        //--- files synchronize

        File files = File.instance(org1, org2);

        // Mode None skips the file sync entirely, so the File bit is never set.
        if (!fileSyncMode.equals(File.FileSyncMode.None))
        {
            files.setFileSyncMode(fileSyncMode);

            switch (files.synchronize())
            {
                case Success:
                    System.out.println("success: files synchronized");
                    synced |= SyncStep.File.bit();
                    break;
                case NoChange:
                    System.out.println("no change: there are no files to synchronize.");
                    break;
                case Error:
                    System.out.println("error: failed to synchronize files!");
                    break;
            }
        }
    }
}
