/*
 * Builds the per-theme colour sections of a settings holder's colour scheme from a fixed table,
 * then overrides selected entries from the theme chosen by the holder's title. initColors is the
 * entry point: it calls ensureDefaults, then applyColors on the holder's own resource scheme.
 * applyColors first writes every table row that fits the app kind through applyColorRows, then
 * derives shades from the matching Theme's colour family and writes them with setEntryIfPresent.
 * paletteColor stands apart: it picks one of ten rotating colours for a style, either directly
 * from darkPalette or by looking up a shade level in a colour family.
 */
package app.settings2;

import app.config.ColorScheme;
import app.config.ColorValue;
import app.config.Theme;
import app.config.ThemeColor;
import app.config.ThemeTable;
import app.html.StringUtils;
import app.html.TextFormat;

/**
 * Holds only static members, so it is used through its static methods and never needs an instance.
 */
public abstract class ThemeColors extends ThemeTable {

    /**
     * Each row has five strings: an app-kind mode, a section name, then the values for the Normal,
     * Sepia and Dark styles, in the columns that themeIndex returns. A value is either a hex
     * colour or the name of another row, such as "PrimaryColor". It is stored as that string and
     * is not resolved here. In the mode, "S" includes the row for scripture apps and "R" for
     * reading apps, so "S-" rows are added only to scripture apps.
     */
    private static final String[][] colorDefinitions = new String[][]{
            // 0:Mode 1:Name 2:Normal 3:Sepia 4:Dark
            {"SR","PrimaryColor","#3F51B5","#4E342E","#181818"},
            {"SR","PrimaryDarkColor","#303F9F","#3E2723","#121212"},
            {"SR","AccentColor","#000000","#3E2723","#121212"},
            {"SR","ControlColor","#FFFFFF","#FFFFFF","#FFFFFF"},
            {"SR","ActionBarColor","PrimaryColor","PrimaryColor","PrimaryColor"},
            {"SR","ActionBarIconColor","ControlColor","ControlColor","ControlColor"},
            {"SR","TextColor","#2A2A2A","#5a4129","#e0e0e0"},
            {"SR","TitlesColor","#2A2A2A","#513a24","#e0e0e0"},
            {"S-","VerseNumberColor","blue","#8d6e63","#e0e0e0"},
            {"SR","TextHighlightColor","#ffff99","#ffff99","#404040"},
            {"SR","LinkColor","#2A2A2A","#513a24","#e0e0e0"},
            {"SR","HintColor","#303030","#513a24","#a0a0a0"},
            {"SR","BackgroundColor","#F2F2F2","#e9d8ba","#000000"},
            {"SR","DialogBackgroundColor","#f0f0f0","#e9d8ba","#303030"},
            {"SR","FootnoteBackgroundColor","#e0e0e0","#e9d8ba","#1a1a1a"},
            {"SR","PopupBackgroundColor","#e6e6e6","#e9d8ba","#202020"},
            {"SR","FooterBackgroundColor","#e0e0e0","#DCCBAD","#252525"},
            {"S-","FooterPane2BackgroundColor","#d0d0d0","#D9C6A5","#252525"},
            {"S-","AnnotationItemBackgroundColor","#ffffff","#ECDDC4","#202020"},
            {"S-","HistoryItemBackgroundColor","#ffffff","#ECDDC4","#202020"},
            {"SR","DividerColor","#d0d0d0","#d1c3a8","#404040"},
            {"S-","ImageTabsBackgroundColor","#ffffff","#e9d8ba","#303030"},
            {"SR","BlockBackgroundColor1","#d0d0d0","#d1c3a8","#404040"},
            {"SR","BlockBackgroundColor2","#FFFFCC","#FFFFCC","#FFFFCC"},
            {"SR","BlockBackgroundColor3","#B8FBF9","#B8FBF9","#B8FBF9"},
            {"SR","BlockBackgroundColor4","#D6FFEA","#D6FFEA","#D6FFEA"},
            {"SR","BookTabsBackgroundColor","#e0e0e0","#e3cda7","#1a1a1a"},
            {"SR","BookTabsIconColor","PrimaryColor","#513a24","#e0e0e0"},
            {"SR","BookTabsTextColor","PrimaryColor","#513a24","#e0e0e0"},
            {"SR","BookTabsIndicatorColor","PrimaryColor","#513a24","#e0e0e0"},
            {"SR","SliderBarColor","#D3D3D3","#d1c3a8","#FFFFFF"},
            {"SR","SliderProgressColor","PrimaryColor","#8d6e63","#e0e0e0"},
            {"SR","DialogButtonColor","PrimaryColor","PrimaryColor","#e0e0e0"},
            {"SR","ShareButtonColor","PrimaryColor","PrimaryColor","PrimaryColor"},
            {"SR","ShareButtonTextColor","ControlColor","ControlColor","ControlColor"},
            {"S-","Pane1BackgroundColor","#f0f0f0","#e9d8ba","#000000"},
            {"S-","Pane2BackgroundColor","#e0e0e0","#E6D3B2","#101010"},
            {"S-","Pane1NameTextColor","#909090","#AA796E","#707070"},
            {"S-","Pane2NameTextColor","#909090","#AA796E","#707070"},
            {"S-","PaneSeparatorColor","#d0d0d0","#AA796E","#505050"},
            {"S-","PaneSeparatorHandleColor","#c0c0c0","#AA796E","#909090"},
            {"S-","PaneSeparatorHandleGripColor","#f0f0f0","#D9C4BF","#040404"},
            {"S-","PaneNameBorderColor","#d3d3d3","#AA796E","#707070"},
            {"S-","LayoutBackgroundColor","#f4f4f4","#e9d8ba","#000000"},
            {"S-","LayoutTitleColor","#000000","#513a24","#e0e0e0"},
            {"S-","LayoutSubtitleColor","#000000","#513a24","#e0e0e0"},
            {"S-","LayoutSubtitleBackgroundColor","#e5e5e5","#dccbad","#252525"},
            {"S-","LayoutItemNameColor","#000000","#513a24","#e0e0e0"},
            {"S-","LayoutItemDescriptionColor","#000000","#5a4129","#e0e0e0"},
            {"S-","LayoutItemBlockShadowColor","#e0e0e0","#dccbad","#101010"},
            {"S-","LayoutItemSelectedBackgroundColor","#e0e0e0","#d0c0a4","#404040"},
            {"S-","LayoutTabsIndicatorColor","PrimaryColor","PrimaryColor","#e0e0e0"},
            {"S-","LayoutButtonColor","#e0e0e0","#d0c0a4","#404040"},
            {"S-","LayoutButtonTextColor","#000000","#513a24","#e0e0e0"},
            {"S-","LayoutSearchTextColor","#000000","#513a24","#e0e0e0"},
            {"S-","LayoutSearchHintColor","#707070","#513a24","#a0a0a0"},
            {"S-","LayoutSearchLineColor","PrimaryColor","#513a24","#e0e0e0"},
            {"S-","LayoutPopupMenuColor","#ffffff","#e9d8ba","#303030"},
            {"S-","LayoutPopupMenuTextColor","#000000","#513a24","#e0e0e0"},
            {"SR","ChapterButtonColor","#dddded","#D7CCC8","#303030"},
            {"SR","ChapterButtonTextColor","#000000","#000000","#e0e0e0"},
            {"SR","ChapterButtonIntroColor","#e5e5d8","#EFEBE9","#383838"},
            {"SR","BookListDefaultColor","#e8e8e8","#ded4c1","#101010"},
            {"SR","BookButtonDefaultColor","#dddded","#D7CCC8","#202020"},
            {"SR","BookButtonTextColor","#000000","#000000","#e0e0e0"},
            {"SR","ButtonSelectedColor","#cccccc","#BCAAA4","#101010"},
            {"SR","DrawerBackgroundColor","#FFFFFF","#e9d8ba","#101010"},
            {"SR","DrawerItemTextColor","#212121","#212121","#D0D0D0"},
            {"SR","DrawerItemIconColor","#757575","#757575","#C0C0C0"},
            {"S-","BottomNavigationBackgroundColor","#FFFFFF","#ECDDC4","#242424"},
            {"S-","BottomNavigationItemIconColor","#757575","#757575","#C0C0C0"},
            {"S-","BottomNavigationSelectedItemIconColor","#151515","#151515","#E0E0E0"},
            {"S-","BottomNavigationItemTextColor","#212121","#212121","#D0D0D0"},
            {"S-","BottomNavigationSelectedItemTextColor","#151515","#151515","#E0E0E0"},
            {"SR","SearchTextColor","#000000","#000000","#e0e0e0"},
            {"SR","SearchButtonColor","#505050","#505050","#505050"},
            {"SR","SearchButtonTextColor","#FFFFFF","#FFFFFF","#FFFFFF"},
            {"SR","SearchProgressButtonColor","#a0a0a0","#a0a0a0","#a0a0a0"},
            {"SR","SearchProgressButtonTextColor","#FFFFFF","#FFFFFF","#FFFFFF"},
            {"SR","SearchResultSelectedBackgroundColor","#e0e0e0","#d0c0a4","#404040"},
            {"SR","SettingsTitleColor","#000000","#000000","#e0e0e0"},
            {"SR","SettingsSummaryColor","#606060","#606060","#b0b0b0"},
            {"SR","SettingsSeparatorColor","#e0e0e0","#c9c2c0","#404040"},
            {"S-","HighlighterPenYellow","#FFFFCC","#FFFFCC","#FFFFCC"},
            {"S-","HighlighterPenGreen","#D6FFEA","#D6FFEA","#D6FFEA"},
            {"S-","HighlighterPenBlue","#B8FBF9","#B8FBF9","#B8FBF9"},
            {"S-","HighlighterPenOrange","#FFE6BC","#FFE6BC","#FFE6BC"},
            {"S-","HighlighterPenPink","#FFD6FF","#FFD6FF","#FFD6FF"},
            {"S-","HighlighterPenTextColor","#000000","#5a4129","#000000"},
            {"SR","AudioBarColor","#ffffff","#ECDDC4","#242424"},
            {"SR","AudioBarIconColor","#757575","#757575","#C0C0C0"},
            {"SR","AudioBarPlayIconColor","#757575","#757575","#C0C0C0"},
            {"SR","ToolbarShadowColor","#d0d0d0","#D0B294","#404040"},
            {"SR","FeedBackgroundColor","#f4f4f4","#e9d8ba","#000000"},
            {"SR","FeedItemBackgroundColor","#ffffff","#f4ebdc","#303030"},
            {"SR","FeedItemBlockShadowColor","#e0e0e0","#8b816f","#101010"},
            {"SR","FeedItemTouchColor","#eeeeee","#d1c2a7","#404040"},
            {"SR","FeedButtonColor","#e0e0e0","#d0c0a4","#404040"},
            {"SR","FeedButtonTextColor","#000000","#513a24","#e0e0e0"},
            {"SR","QuizAnswerBackgroundColor","#dddded","#D7CCC8","#303030"},
            {"SR","QuizAnswerHighlightBackgroundColor","#d4d4ee","#D3C6C1","#202020"},
            {"SR","QuizAnswerTextColor","#000000","#000000","#e0e0e0"},
            {"SR","QuizRightAnswerBackgroundColor","#008000","#008000","#008000"},
            {"SR","QuizRightAnswerTextColor","#ffffff","#ffffff","#ffffff"},
            {"SR","QuizWrongAnswerBackgroundColor","#c11b17","#c11b17","#c11b17"},
            {"SR","QuizWrongAnswerTextColor","#ffffff","#ffffff","#ffffff"},
            {"SR","VideoBackgroundColor","#e0e0e0","#e0e0e0","#303030"},
            {"S-","TextSelectionBarColor","#ffffff","#ECDDC4","#242424"},
            {"S-","TextSelectionBarIconColor","#757575","#757575","#C0C0C0"},
            {"SR","ContentsBackgroundColor","#f4f4f4","#e9d8ba","#000000"},
            {"SR","ContentsItemBlockRefColor","#ffffff","#f2e9d8","#202020"},
            {"SR","ContentsItemBlockScreenColor","#fdfdfd","#f2e9d8","#202020"},
            {"SR","ContentsItemBlockShadowColor","#e0e0e0","#e0e0e0","#101010"},
            {"SR","ContentsItemTouchColor","#eeeeee","#d1c2a7","#151515"},
            {"SR","ContentsTitleColor","#000000","#513a24","#e0e0e0"},
            {"SR","ContentsSubtitleColor","#000000","#5a4129","#e0e0e0"},
            {"SR","ContentsReferenceColor","#000000","#5a4129","#e0e0e0"},
            {"SR","ContentsHeadingTitleColor","#000000","#5a4129","#e0e0e0"},
            {"SR","ContentsHeadingSubtitleColor","#000000","#5a4129","#e0e0e0"},
            {"SR","DownloadItemBackgroundColor","#ffffff","#ECDDC4","#202020"},
            {"SR","DownloadSelectedBackgroundColor","#e0e0e0","#DCCBAD","#404040"},
            {"SR","DownloadProgressBarColor","#3F51B5","#4E342E","#fefefe"},
            {"SR","DownloadProgressBackgroundColor","#f3f3f3","#f3f3f3","#303030"},
            {"SR","OnboardingBackgroundColor","#ffffff","#ECDDC4","#202020"},
            {"SR","OnboardingTitleColor","#000000","#5a4129","#ffffff"},
            {"SR","OnboardingSubtitleColor","#505050","#5a4129","#fefefe"},
            {"S-","PlanBackgroundColor","#f0f0f0","#e9d8ba","#000000"},
            {"S-","PlanButtonColor","#dddddd","#D7CCC8","#303030"},
            {"S-","PlanButtonTextColor","#000000","#000000","#e0e0e0"},
            {"S-","PlanTabsBackgroundColor","#e0e0e0","#e3cda7","#1a1a1a"},
            {"S-","PlanTabsIndicatorColor","PrimaryColor","#513a24","#e0e0e0"},
            {"S-","PlanTabsIconColor","PrimaryColor","#513a24","#e0e0e0"},
            {"S-","PlanTabsTextColor","PrimaryColor","#513a24","#e0e0e0"},
            {"S-","PlanDayUnselectedBackgroundColor","#e0e0e0","#e3cda7","#1a1a1a"},
            {"S-","PlanDayEmptyBackgroundColor","#c0c0c0","#b48b6a","#101010"},
            {"S-","PlanItemTouchColor","#e5e5e5","#e5e5e5","#151515"},
            {"S-","PlanProgressBackgroundColor","#e0e0e0","#e3cda7","#252525"},
            {"S-","PlanDateTimeBackgroundColor","#e0e0e0","#e3cda7","#1a1a1a"},
            {"S-","ResourceConfigBackgroundColor","#f0f0f0","#e9d8ba","#000000"},
            {"S-","ResourceBackgroundColor","#e6e6e6","#DECDB0","#202020"},
            {"S-","ResourceButtonBackgroundColor","#e6e6e6","#DECDB0","#202020"},
            {"S-","ResourceButtonTextColor","#ffffff","#e9d8ba","#ffffff"},
            {"S-","ResourceButtonHoverColor","#e6e6e6","#DECDB0","#202020"},
            {"S-","VerseByVerseColor1","#000080","#000080","#e0ffff"},
            {"S-","VerseByVerseColor2","#8b008b","#8b008b","#ffb6c1"},
            {"S-","AssistantBackgroundColor","#f0f0f0","#e9d8ba","#000000"},
            {"S-","AssistantButtonColor","#dddddd","#D7CCC8","#303030"},
            {"S-","AssistantButtonTextColor","#000000","#000000","#e0e0e0"},
            {"S-","AssistantTaskColor1","#000000","#000000","#000000"},
            {"S-","AssistantTaskColor2","#000000","#000000","#000000"},
            {"S-","AssistantTaskColor3","#000000","#000000","#000000"},
            {"S-","AssistantTaskColor4","#000000","#000000","#000000"},
            {"S-","AssistantTaskBackgroundColor1","#D7E8FA","#D7E8FA","#D7E8FA"},
            {"S-","AssistantTaskBackgroundColor2","#E3F4E1","#E3F4E1","#E3F4E1"},
            {"S-","AssistantTaskBackgroundColor3","#FADDE1","#FADDE1","#FADDE1"},
            {"S-","AssistantTaskBackgroundColor4","#FFF9C4","#FFF9C4","#FFF9C4"},
            {"SR","CustomColor1","#FF0000","#FF0000","#FF0000"},
            {"SR","CustomColor2","#00FF00","#00FF00","#00FF00"},
            {"SR","CustomColor3","#0000FF","#0000FF","#0000FF"},
            {"SR","CustomColor4","#00FFFF","#00FFFF","#00FFFF"},
            {"SR","CustomColor5","#FFFF00","#FFFF00","#FFFF00"}
    };
    /**
     * Ten rows, reached by paletteColor through index % 10. Column 1 is a shade level passed to
     * TextFormat.getColorHexForLevel for the Normal and Sepia styles. Column 2 is returned as it
     * stands for the Dark style.
     */
    private static final String[][] darkPalette = new String[][]{
            // 0:Index 1:Shade 2:Dark color
            {"0","150","#151515"},
            {"1","80","#303030"},
            {"2","125","#252525"},
            {"3","175","#181818"},
            {"4","100","#292929"},
            {"5","75","#101010"},
            {"6","120","#303030"},
            {"7","90","#212121"},
            {"8","140","#151515"},
            {"9","100","#282828" }
    };

    public static void initColors(SettingsHolder h) {
        // Runs before any colours are written, so the application below works on the holder after
        // its defaults are in place.
        ensureDefaults(h);
        // Targets the holder's own resource scheme. In this path the scheme being written and the
        // one that is checked for VerseNumberColor further down are therefore the same object.
        applyColors(h,h.getResources());
    }

    public static void applyColors(SettingsHolder h,ColorScheme scheme) {
        // The table values are written first, so every theme-specific write below comes after them
        // for the same section and style.
        applyColorRows(h,scheme,colorDefinitions);
        // The theme is looked up by the holder's title. If no theme matches, only the table values
        // are applied.
        Theme theme = ThemeTable.buildThemes().findTheme(h.getTitle());
        if (theme!=null) {
            String name = theme.getName();
            String family = theme.getFamily();
            // primary is the family's colour at the theme's light shade. It is used for both
            // PrimaryColor and DownloadProgressBarColor.
            String primary = TextFormat.getColorHex(family,theme.getLightShade());
            int shade = StringUtils.toInt(theme.getLightShade());
            // The dark primary sits a fixed step above the light shade. For a light shade of
            // "500", shade is 500 and the offset is 200, so primaryDark resolves level "700". For
            // "1000" the offset is 100, giving level "1100".
            int darkOffset = shade<1000 ? 200 : 100;
            boolean lightTheme = false;
            // Only the White and Amber themes count as light. Light themes switch the navigation,
            // tab and slider entries to ControlColor and switch the pale shades to grey.
            if (name.equals("White") || name.equals("Amber")) {
                lightTheme = true;
            }
            // Each resolveColorName call gets its own fallback hex. The darker levels fall back to
            // black and the pale levels to light greys.
            String titleColor = ThemeTable.resolveColorName(family, theme.getDarkShade(), "#000000");
            String shade800 = ThemeTable.resolveColorName(family, "800", "#000000");
            String shade700 = ThemeTable.resolveColorName(family, "700", "#000000");
            String primaryDark = ThemeTable.resolveColorName(family, Integer.toString(shade+darkOffset), "#000000");
            String shade300 = ThemeTable.resolveColorName(family, "300", "#c0c0c0");
            String shade200 = ThemeTable.resolveColorName(family, "200", "#d0d0d0");
            String shade100 = ThemeTable.resolveColorName(family, "100", "#e0e0e0");
            String shade75 = ThemeTable.resolveColorName(family, "75", "#f0f0f0");
            // setEntryIfPresent is used throughout, so these overrides touch only sections that
            // applyColorRows added for this app kind. Almost all of them target the Normal style
            // and leave Sepia and Dark with their table values.
            ThemeTable.setEntryIfPresent(scheme,"PrimaryColor","Normal",primary);
            ThemeTable.setEntryIfPresent(scheme,"PrimaryDarkColor","Normal",primaryDark);
            ThemeTable.setEntryIfPresent(scheme,"AccentColor","Normal",theme.getAccentColor());
            ThemeTable.setEntryIfPresent(scheme,"ControlColor","Normal",theme.getTextColor());
            ThemeTable.setEntryIfPresent(scheme,"TitlesColor","Normal",titleColor);
            ThemeTable.setEntryIfPresent(scheme,"ContentsTitleColor","Normal",titleColor);
            ThemeTable.setEntryIfPresent(scheme,"LinkColor","Normal",titleColor);
            // LinkColor's Dark entry takes the family's own shade 100. This happens before the
            // grey substitution below, so Black and light themes still get the family shade here.
            ThemeTable.setEntryIfPresent(scheme,"LinkColor","Dark",shade100);
            ThemeTable.setEntryIfPresent(scheme,"LayoutTitleColor","Normal",titleColor);
            // VerseNumberColor is an "S-" row, so this check limits its overrides to apps where
            // that section was created. Its Dark entry, like LinkColor's, uses the family shade
            // 100 from before the grey swap.
            if (h.getResources().hasSection("VerseNumberColor")) {
                ThemeTable.setEntryIfPresent(scheme,"VerseNumberColor","Normal",shade700);
                ThemeTable.setEntryIfPresent(scheme,"VerseNumberColor","Dark",shade100);
            }
            // For Black and for light themes, the pale family shades are replaced by Grey levels
            // 400, 350 and 320. Every later write that uses shade200, shade100 or shade75 then
            // gets grey instead of the family colour.
            if (name.equals("Black") || lightTheme) {
                shade200 = ThemeTable.resolveColorName("Grey", "400", "#d0d0d0");
                shade100 = ThemeTable.resolveColorName("Grey", "350", "#e0e0e0");
                shade75 = ThemeTable.resolveColorName("Grey", "320", "#f0f0f0");
            }
            // The value is a row name, "ControlColor" or "PrimaryColor", not a hex colour. It is
            // the same reference form the table uses.
            String navigationColor = lightTheme ? "ControlColor" : "PrimaryColor";
            ThemeTable.setEntryIfPresent(scheme,"BottomNavigationSelectedItemIconColor","Normal",navigationColor);
            ThemeTable.setEntryIfPresent(scheme,"BottomNavigationSelectedItemTextColor","Normal",navigationColor);
            String tabColor = lightTheme ? "ControlColor" : "PrimaryColor";
            ThemeTable.setEntryIfPresent(scheme,"DialogButtonColor","Normal",tabColor);
            ThemeTable.setEntryIfPresent(scheme,"BookTabsIconColor","Normal",tabColor);
            ThemeTable.setEntryIfPresent(scheme,"BookTabsTextColor","Normal",tabColor);
            ThemeTable.setEntryIfPresent(scheme,"BookTabsIndicatorColor","Normal",tabColor);
            ThemeTable.setEntryIfPresent(scheme,"LayoutTabsIndicatorColor","Normal",tabColor);
            ThemeTable.setEntryIfPresent(scheme,"PlanTabsIconColor","Normal",tabColor);
            ThemeTable.setEntryIfPresent(scheme,"PlanTabsTextColor","Normal",tabColor);
            ThemeTable.setEntryIfPresent(scheme,"PlanTabsIndicatorColor","Normal",tabColor);
            // A light theme gets the ControlColor reference. Any other theme gets the family's
            // shade 300 as a hex value.
            String sliderColor = lightTheme ? "ControlColor" : shade300;
            ThemeTable.setEntryIfPresent(scheme,"SliderProgressColor","Normal",sliderColor);
            // The button, selection and answer backgrounds below take the pale shades. After a
            // grey swap, shade100 is Grey 350 and shade75 is Grey 320.
            ThemeTable.setEntryIfPresent(scheme,"ChapterButtonColor","Normal",shade100);
            ThemeTable.setEntryIfPresent(scheme,"BookButtonDefaultColor","Normal",shade100);
            ThemeTable.setEntryIfPresent(scheme,"ChapterButtonIntroColor","Normal",shade75);
            ThemeTable.setEntryIfPresent(scheme,"ResourceBackgroundColor","Normal",shade75);
            // The resource button and hover colours use the family's 800 and 700 levels. These
            // were resolved before the grey swap and are never replaced by it.
            ThemeTable.setEntryIfPresent(scheme,"ResourceButtonBackgroundColor","Normal",shade800);
            ThemeTable.setEntryIfPresent(scheme,"ResourceButtonHoverColor","Normal",shade700);
            ThemeTable.setEntryIfPresent(scheme,"ButtonSelectedColor","Normal",shade200);
            ThemeTable.setEntryIfPresent(scheme,"DownloadProgressBarColor","Normal",primary);
            ThemeTable.setEntryIfPresent(scheme,"LayoutItemSelectedBackgroundColor","Normal",shade100);
            ThemeTable.setEntryIfPresent(scheme,"SearchResultSelectedBackgroundColor","Normal",shade100);
            ThemeTable.setEntryIfPresent(scheme,"PlanButtonColor","Normal",shade100);
            ThemeTable.setEntryIfPresent(scheme,"QuizAnswerBackgroundColor","Normal",shade100);
            ThemeTable.setEntryIfPresent(scheme,"QuizAnswerHighlightBackgroundColor","Normal",shade300);
            ThemeTable.setEntryIfPresent(scheme,"BlockBackgroundColor1","Normal",shade75);
        }
    }

    /**
     * Writes one entry per theme style for every row whose mode matches the app kind. A holder
     * that is both a scripture and a reading app includes a row if either letter is present.
     */
    private static void applyColorRows(SettingsHolder h,ColorScheme scheme,String[][] rows) {
        for (String[] row : rows) {
            String mode = row[0];
            // A row such as "S-" fails the test for a reading-only app, because its mode contains
            // no "R".
            if ((h.isScriptureApp() && mode.contains("S")) || (h.isReadingApp() && mode.contains("R"))) {
                String sectionName = row[1];
                // A section is found by name or created if missing. The writes below therefore
                // always have a section to fill.
                ColorValue section = scheme.findSection(sectionName);
                if (section == null) {
                    section = scheme.addSection(sectionName);
                }
                // Every item in the file list must be a ThemeColor, or the cast throws
                // ClassCastException. Each style's name picks the table column, so a style called
                // "Sepia" stores row[3].
                for (Object item : h.getFileList()) {
                    ThemeColor tc = (ThemeColor) item;
                    int k = themeIndex(tc.getName());
                    // A style name that themeIndex does not recognise, or a null name, still
                    // receives the Normal value from row[2].
                    section.putEntry(tc.getName(),row[k]);
                }
                // The section is flagged dirty even when the file list is empty and no entry was
                // written.
                section.setDirty(true);
            }
        }
    }

    // Column of colorDefinitions holding the value for the given theme style.
    private static int themeIndex(String name) {
        // A null name is mapped to the empty string first, which keeps switch on a String from
        // throwing NullPointerException and lets it reach default.
        switch (name!=null?name:"") {
            case "Sepia":
                return 3;
            case "Dark":
                return 4;
            case "Normal":
            default:
                return 2;
        }
    }

    /**
     * Returns a colour for position i in a rotating palette of ten. It is taken from the dark
     * palette for the Dark style, or is a shade of a colour family otherwise.
     */
    public static String paletteColor(String id,String type,int i) {
        // i must be non-negative for the array lookup. The remainder keeps it in 0 to 9, so 23
        // selects row 3.
        i = i%10;
        // Only the exact type "Dark" takes this branch. It returns column 2 with no family lookup,
        // so i = 3 gives "#181818".
        if (type.equals("Dark")) return darkPalette[i][2];
        // Sepia always uses the Brown family, and the White and Black themes use Grey. Any other
        // id falls back to the family that ThemeTable reports for it, which may be empty.
        String family = type.equals("Sepia") ? "Brown" : id.equals("White") || id.equals("Black") ? "Grey" : ThemeTable.getFamilyOf(id);
        // For i = 13 with type "Sepia", row 3 gives shade 175, so the result is the Brown colour
        // at level 175. No family means no lookup and a null colour.
        String color = StringUtils.isNotEmpty(family) ? TextFormat.getColorHexForLevel(family,StringUtils.toInt(darkPalette[i][1])) : null;
        // An empty family or an empty lookup result both return the fixed fallback "#dddded", so
        // callers always get a value.
        return StringUtils.isEmpty(color) ? "#dddded" : color;
    }

}
