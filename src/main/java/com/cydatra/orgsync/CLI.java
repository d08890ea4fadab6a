package com.cydatra.orgsync;

import java.util.HashMap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Wraps Apache Commons CLI parsing and validation of the command line. parseArguments must succeed
 * before any other method is called, because they all read cmd.
 */
public class CLI {

    private CommandLine cmd;

    public boolean parseArguments(String[] args) {
        // Running with no arguments shows the help and counts as a failed parse, so the caller
        // exits.
        if (args == null || args.length <= 0) {
            printHelp();
            return false;
        }
        try {
            CommandLineParser parser = new DefaultParser();
            cmd = parser.parse(getOptions(), args);
            if (cmd == null) {
                return false;
            }
        } catch (ParseException parseException) {
            System.out.print("Failed to parse the arguments! " + parseException);
            return false;
        }
        return true;
    }

    public boolean wannaSeeHelp() {
        return cmd.hasOption("h") || cmd.hasOption("help");
    }

    public void printHelp() {
        new HelpFormatter().printHelp("CydaTra - orgsync", getOptions());
    }

    public boolean validateArguments() {
        // isArgumentMissing returns true when an argument is missing or empty, so each of these
        // four required options aborts validation when it is absent.
        if (isArgumentMissing("orga") || isArgumentMissing("keya") || isArgumentMissing("orgb") || isArgumentMissing("keyb")) {
            return false;
        }
        if (!cmd.hasOption("p") && !cmd.hasOption("a")) {
            System.out.println("error: you need to set -p (person), -a (article)");
            return false;
        }
        if (cmd.hasOption("fsm")) {
            String fsm = cmd.getOptionValue("fsm");
            // The mode names are compared without regard to case, so "ALL" and "OnlyAttached" are
            // accepted.
            if (fsm == null || !fsm.equalsIgnoreCase("none") && !fsm.equalsIgnoreCase("all") && !fsm.equalsIgnoreCase("onlyAttached")) {
                System.out.println("error: " + fsm + " is not a file synchronization mode use 'all', 'none' or 'onlyAttached'");
                return false;
            }
        }
        if (cmd.hasOption("lsd")) {
            String lsd = cmd.getOptionValue("lsd");
            try {
                //noinspection ResultOfMethodCallIgnored
                Long.parseLong(lsd);
            }
            catch (Exception e) {
                System.out.println("error: " + lsd + " is not a number!");
                return false;
            }
        }
        return true;
    }

    /**
     * Parses filters from the command line argument value.
     * @param filter The name of the command line argument containing filter.
     * @return A map with filters or null if the argument representing a filter is missing or has no value.
     * */
    public HashMap<String, String> parseFilter(String filter) {
        // A missing or empty filter option yields null rather than an empty map.
        if (isArgumentMissing(filter)) {
            return null;
        }
        HashMap<String, String> filters = new HashMap<>();
        String value = cmd.getOptionValue(filter);
        // Entries are split on single spaces and then on "=", so "category=services
        // onlyActive=true" yields two pairs. Tokens without "=" are dropped, and anything after a
        // second "=" is lost.
        String[] options = value.split(" ");
        for (String option : options) {
            String[] pairs = option.split("=");
            if (pairs.length >= 2) {
                filters.put(pairs[0], pairs[1]);
            }
        }
        return filters;
    }

    /**
     * @return True if a command line option is present.
     * */
    public boolean has(String option) {
        return cmd.hasOption(option);
    }

    /**
     * @return The value of a command line option.
     * */
    public String get(String option) {
        return cmd.getOptionValue(option);
    }

    // returns true if the argument is missing or has no value
    private boolean isArgumentMissing(String arg) {
        if (!cmd.hasOption(arg)) {
            System.out.println("error: " + arg + " is not present.");
            return true;
        }
        String value = cmd.getOptionValue(arg);
        if (value != null && !value.isEmpty()) {
            return false;
        }
        System.out.println("error: " + arg + " has no subsequent value");
        return true;
    }

    private Options getOptions() {
        final Options options = new Options();
        options.addOption("h", "help", false, "display help");
        options.addOption("p", false, "synchronize people");
        options.addOption("a", false, "synchronize articles");
        options.addOption("orga", true, "organization alpha");
        options.addOption("orgb", true, "organization beta");
        options.addOption("keya", true, "key to access organization alpha");
        options.addOption("keyb", true, "key to access organization beta");
        options.addOption("pf", true, "person filter: if you would like to synchronize all people which " +
                "are employees and active use the following: \"category=employees onlyActive=true\"");
        options.addOption("af", true, "article filter: if you would like to synchronize all articles which " +
                "are services and active use the following: \"category=services onlyActive=true\"");
        options.addOption("fsm", true, "file synchronization mode: possible values 'none', 'all' or " +
                "'onlyAttached', defaults to 'onlyAttached'.");
        // Only the option help text gives 10 seconds as the default; the default value itself is
        // not set anywhere in this class.
        options.addOption("lsd", true, "last synchronization delta - the time, in milliseconds, that must" +
                " elapse since the last synchronization and last edited record before it is synchronized again," +
                " defaults to 10 seconds.");
        return options;
    }
}
