/*
 * Maps the on-demand menu to integer category ids. Each folder under the VOD root gets its
 * position as its id, since FoldersBase is 0, and fixed negative ids stand for Settings, Sign Out,
 * Sign In and an uninitialized state. getCategoriesList builds the ordered menu, getCategoryName
 * labels an id, and the folder helpers convert ids to folders and back. Every method reads the
 * SherbetData singleton's folder root afresh, so results follow its current folder count.
 */
package com.galdemex.sherbet.ui.on_demand;

import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.data.folder.Folder;
import com.galdemex.sherbet.ui.shared.CategoriesPanel;
import com.galdemex.sherbet.utils.Screen;

public class OnDemandCategories extends CategoriesPanel.Categories {
    /**
     * Lowest id, and the start of the range tested by isCategoryExtended.
     */
    public static final int Uninitialized = -5;

    public static final int LogoutUser = -3;
    public static final int LoginLurker = -4;
    public static final int Settings = -2;
    public static final int FoldersBase = 0;
    /**
     * With Uninitialized at -5 and a count of 4, the extended ids are -5 through -2, so -1 falls
     * in neither the extended nor the folder range.
     */
    public static final int ExtendedCount = 4;

    @Override
    public CategoriesPanel.CategoriesList getCategoriesList() {
        CategoriesPanel.CategoriesList categories = new CategoriesPanel.CategoriesList();
        SherbetData data = SherbetData.getInstance();

        int foldersCount = data.getVODFolderRoot().getFolderCount();

        // Folder ids are added in root order, so three folders give 0, 1, 2.
        for (int index = 0; index < foldersCount; index++) {
            categories.add(Integer.valueOf(index + FoldersBase));
        }

        // On a phone two entries are appended, so three folders give 0, 1, 2, -2, then -3 for a
        // subscriber or -4 otherwise.
        if (Screen.isPhone()) {
            categories.add(Settings);
            categories.add(data.isSubscriberUser() ? LogoutUser : LoginLurker);
        }

        return categories;
    }

    @Override
    public String getCategoryName(int category) {
        String categoryName = null;

        // For a folder id past the end, for example 5 with three folders, the bounds check leaves
        // the name null.
        if (0 <= category) {

            int index = category + FoldersBase;
            int foldersCount = SherbetData.getInstance().getVODFolderRoot().getFolderCount();

            Folder folder = null;
            if ((index >= 0) && (index < foldersCount)) {
                folder = SherbetData.getInstance().getVODFolderRoot().getFolder(index);
            }

            if (folder != null) {
                categoryName = folder.title();
            }
        } else {

            switch (category) {

                case Settings:
                    categoryName = "Settings";
                    break;

                case LogoutUser:
                    categoryName = "Sign Out";
                    break;

                case LoginLurker:
                    categoryName = "Sign In";
                    break;

                // Uninitialized, -1 and any other negative id keep a null name.
                default:
                    break;
            }
        }

        return categoryName;
    }

    @Override
    public boolean isCategoryMain(int category) {
        int index = category + FoldersBase;
        int foldersCount = SherbetData.getInstance().getVODFolderRoot().getFolderCount();

        // Folder ids are main, so this gives the same answer as isCategoryFolder.
        return (category >= 0) && (index < foldersCount);
    }

    @Override
    public boolean isCategoryExtended(int category) {
        return (Uninitialized <= category) && (category < (Uninitialized + ExtendedCount));
    }

    public boolean isCategoryFolder(int category) {
        int index = category + FoldersBase;
        int foldersCount = SherbetData.getInstance().getVODFolderRoot().getFolderCount();

        return ((index >= 0) && (index < foldersCount));
    }

    public Folder getCategoryFolder(int category) {
        int index = category + FoldersBase;
        // There is no range check here, so callers pass only ids for which isCategoryFolder holds.
        return SherbetData.getInstance().getVODFolderRoot().getFolder(index);
    }

    public int getCategoryFromFolder(Folder folder) {
        // -1 is returned when the root reports a negative index for the folder.
        int category = -1;

        int index = SherbetData.getInstance().getVODFolderRoot().getIndexOf(folder);
        if (index >= 0) {
            category = index + FoldersBase;
        }

        return category;
    }

}
