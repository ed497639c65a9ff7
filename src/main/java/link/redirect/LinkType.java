package link.redirect;

/**
 * Link Type
 */
public enum LinkType {


    /**
     * NONE is the starting type, used before parsing decides how a link opens.
     */
    NONE(),    //Not specify!

    ACTIVITY(),        //Activity Class

    FRAGMENT(),        //Fragment Class

    SYS_BROWSER(),    //System Browser

    SYS_MAIL(),        //System Email

    SYS_TEL(),        //System Call

    URL_SCHEMA()    //Schema Link
}
