/*
 * A fluent builder around a JavaFX ContextMenu. It is styled with the "GenericContextMenu" class
 * and the current theme's colour scheme. New items go into currentMenu, or into the root menu when
 * it is null. addSubMenu moves insertion down into a new submenu, and endSubMenu moves it back up
 * one level. show opens the menu at the MouseUtils position relative to a stage.
 */
package app.core.views;

import app.core.themes.AppThemeManager;
import app.utils.MouseUtils;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.stage.Stage;

public class TpContextMenu {

    private final ContextMenu contextMenu = new ContextMenu();
    /**
     * This is null while adding to the root. It otherwise points at the innermost open submenu,
     * the one that receives the next item.
     */
    private Menu currentMenu;

    public TpContextMenu() {
        contextMenu.getStyleClass().add("GenericContextMenu");
        contextMenu.setStyle(AppThemeManager.get().getCurrentColorScheme());
        this.currentMenu = null;
    }

    public TpContextMenu addItem(String text, EventHandler<ActionEvent> action) {
        MenuItem item = new MenuItem(text);
        item.setOnAction(action);
        getCurrentItems().add(item);
        return this;
    }

    public TpContextMenu addSeparator() {
        getCurrentItems().add(new SeparatorMenuItem());
        return this;
    }

    public TpContextMenu addSubMenu(String text) {
        Menu subMenu = new Menu(text);
        getCurrentItems().add(subMenu);
        // Later addItem, addSeparator and addSubMenu calls nest inside this submenu until
        // endSubMenu is called.
        this.currentMenu = subMenu;
        return this;
    }

    public TpContextMenu endSubMenu() {
        // A submenu placed directly in the ContextMenu has no parent Menu, so ending it returns
        // insertion to the root.
        if (this.currentMenu != null && this.currentMenu.getParentMenu() != null){
            this.currentMenu = this.currentMenu.getParentMenu();
        }else{
            this.currentMenu = null;
        }
        return this;
    }

    private ObservableList<MenuItem> getCurrentItems() {
        if (this.currentMenu != null) {
            return this.currentMenu.getItems();
        }
        return this.contextMenu.getItems();
    }

    public void show(Stage ref) {
        contextMenu.show(ref, MouseUtils.getPosXIncorrect(), MouseUtils.getPosYIncorrect());
    }
}
