package app.settings2;

/**
 * The constants are listed from the widest scope, app, to the narrowest, book.
 */
public enum SettingLevel
{
    /**
     Setting at app level.
     */
    APP_LEVEL,

    /**
     Setting at book collection level.
     */
    BOOK_COLLECTION_LEVEL,

    /**
     Setting at book level.
     */
    BOOK_LEVEL
}
