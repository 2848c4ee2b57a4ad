/*
 * Checks strings against fixed patterns for file names, ids, passwords, emails and ages, with one
 * method per pattern. Each method compiles its pattern on every call and uses matches(), so the
 * whole string must fit.
 */
package info.plus.dental;

import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Regex
{
    /**
     * File names, ids and passwords allow only ASCII letters, digits, hyphen and underscore, with
     * lengths of 1–30, 6–30 and 6–24.
     */
    private static final String regex_fileName = "^([0-9]|[a-z]|[A-Z]|-|_){1,30}$";
    private static final String regex_id = "^([0-9]|[a-z]|[A-Z]|-|_){6,30}$";
    private static final String regex_pw = "^([0-9]|[a-z]|[A-Z]|-|_){6,24}$";
    /**
     * The local part is 3–30 letters, digits, underscores, hyphens or dots. It is followed by two
     * dot-separated alphanumeric labels of 1–15 chars and at most two more labels of 1–5.
     */
    private static final String regex_email = "^([a-zA-Z0-9]|_|-|\\.){3,30}@[a-zA-Z0-9]{1,15}\\.[a-zA-Z0-9]{1,15}(\\.[a-zA-Z0-9]{1,5}){0,2}$";
    /**
     * Accepts 0 to 150 without leading zeros: "7" and "99" pass through [1-9]?[0-9], and "149"
     * through 1[0-4][0-9], while "07" and "151" fail.
     */
    private static final String regex_age = "^(0|[1-9]?[0-9]|1[0-4][0-9]|150)$";

    public static boolean CF_MacherFileName(String p_fileName)
    {
        Pattern tmp_pattern = Pattern.compile(regex_fileName);
        Matcher tmp_matcher = tmp_pattern.matcher(p_fileName);
        return tmp_matcher.matches();
    }

    public static boolean CF_MacherId(String p_id)
    {
        Pattern tmp_pattern = Pattern.compile(regex_id);
        Matcher tmp_matcher = tmp_pattern.matcher(p_id);
        return tmp_matcher.matches();
    }

    public static boolean CF_MacherPw(String p_pw)
    {
        Pattern tmp_pattern = Pattern.compile(regex_pw);
        Matcher tmp_matcher = tmp_pattern.matcher(p_pw);
        return tmp_matcher.matches();
    }

    public static boolean CF_MacherEmail(String p_email)
    {
        Pattern tmp_pattern = Pattern.compile(regex_email);
        Matcher tmp_matcher = tmp_pattern.matcher(p_email);
        return tmp_matcher.matches();
    }

    public static boolean CF_MacherEmailUsePattenrs(String p_email)
    {
        // Uses the platform's built-in email pattern instead of regex_email, so the two email
        // checks can disagree.
        Matcher tmp_matcher = Patterns.EMAIL_ADDRESS.matcher(p_email);
        return tmp_matcher.matches();
    }

    public static boolean CF_MacherAge(String p_age)
    {
        Pattern tmp_pattern = Pattern.compile(regex_age);
        Matcher tmp_matcher = tmp_pattern.matcher(p_age);
        return tmp_matcher.matches();
    }
}
