/*
 * Builds script source strings for the image editor's scripting engine, one static method per
 * action, and returns them as plain text; nothing here runs the scripts. Values are spliced
 * straight into the source: ints and booleans are printed with their Java formatting, and most
 * free text goes through escapeScriptString first. Scripts that report back end with a bare
 * expression, whose value is the script's completion value. That value is a tag followed by fields
 * separated by carriage returns, String.fromCharCode(13), so the reader can split on that
 * character and branch on the first field.
 */
package app.integrations.photoshop;

public class PhotoshopScriptBank {

    /**
     * One-statement helper; meant to run before scripts that could otherwise stop on a modal
     * dialog.
     */
    public static String getHelperScriptTurnOffDialogs(){
        String command = "app.displayDialogs = DialogModes.NO;";
        return command;
    }

    public static String getHelperScriptBringPhotoshopToFront(){
        String command = "app.bringToFront();";
        return command;
    }

    /**
     * Escapes text for a single- or double-quoted script string literal, so either quoting style
     * used below stays closed. For example, a"b becomes a\"b and a tab becomes \t. Other
     * characters are copied unchanged.
     */
    private static String escapeScriptString(String value){
        // String.valueOf on a null reference yields the four-letter text null, so a null argument
        // becomes that literal word inside the script and no exception is thrown.
        String text = String.valueOf(value);
        // The extra 16 chars of capacity leave room for a few escape sequences before the builder
        // has to grow.
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * The script's value is the string ID that the given char ID maps to; the bare last expression
     * carries it back as the script result.
     */
    public static String getHelperScriptRetrieveStringIdUsingCharId(String charId){
        String command = "var idslct = charIDToTypeID('" + escapeScriptString(charId) + "');typeIDToStringID(idslct)";
        return command;
    }

    /**
     * Turns notifiers on and registers a script file under the plug-ins folder for the 'Opn '
     * event. Each run adds another notifier, so it should run once per session.
     */
    public static String getScriptInitial(){
        String command = "app.notifiersEnabled = true;" +
                "var file = new File(app.path + \"/Required/Plug-ins/TouchPortalScripts/test.jsx\");" +
                "app.notifiers.add('Opn ', file);";

        return command;
    }

    /**
     * Adds a layer to the active document; it throws inside the script if no document is open.
     */
    public static String getScriptAddNewLayer(){
        String command = "var docRef = app.activeDocument;" +
                "docRef.artLayers.add();" +
                "docRef = null;";

        return command;
    }

    /**
     * The value goes in unchecked, so range limits are left to the scripting engine.
     */
    public static String getScriptSetOpacityCurrentSelectedLayer(int value){
        String command = "var docRef = app.activeDocument;" +
                "docRef.activeLayer.opacity = " + value + ";" +
                "docRef = null;";

        return command;
    }

    /**
     * The reply is tagged layerInfo with five fields in this order: opacity, fill, visible,
     * locked, name. For example: layerInfo, 100, 80, true, false, Layer 1. A background layer
     * counts as locked, which matches how getScriptLockCurrentLayer treats it. The name comes
     * last, so a name that itself contains a carriage return only adds trailing fields.
     */
    public static String getScriptGetOpacityCurrentSelectedLayer(){
        String command = "var opac = app.activeDocument.activeLayer.opacity;" +
                "var fill = app.activeDocument.activeLayer.fillOpacity;" +
                "var visible = app.activeDocument.activeLayer.visible;" +
                "var locked = app.activeDocument.activeLayer.allLocked || app.activeDocument.activeLayer.isBackgroundLayer;" +
                "var layername = app.activeDocument.activeLayer.name;" +
                "'layerInfo' + String.fromCharCode(13) + opac + String.fromCharCode(13) + fill + String.fromCharCode(13) + visible + String.fromCharCode(13) + locked + String.fromCharCode(13) + layername;";

        return command;
    }

    /**
     * Reuses the layerInfo tag with the build as its only field, so a reader must tell these two
     * replies apart by field count.
     */
    public static String getScriptGetBuildInfo(){
        String command = "var build = app.build;" +
                "'layerInfo' + String.fromCharCode(13) + build;";

        return command;
    }

    public static String getScriptSetFillCurrentSelectedLayer(int value){
        String command = "var docRef = app.activeDocument;" +
                "docRef.activeLayer.fillOpacity = " + value + ";" +
                "docRef = null;";

        return command;
    }

    /**
     * The blend mode is spliced in as script code, not as a quoted string, so it must be a script
     * expression such as BlendMode.MULTIPLY.
     */
    public static String getScriptSetBlendmodeCurrentSelectedLayer(String blendmode){
        String command = "var docRef = app.activeDocument;" +
                "docRef.activeLayer.blendMode = " + blendmode + ";" +
                "docRef = null;";

        return command;
    }

    /**
     * Only text layers are changed; on any other layer kind the script does nothing and gives no
     * error.
     */
    public static String getScriptSetTextLayerContent(String value){
        String command = "var docRef = app.activeDocument;" +
                "if(docRef.activeLayer.kind == LayerKind.TEXT) {" +
                    "docRef.activeLayer.textItem.contents = \"" + escapeScriptString(value) + "\";" +
                "}" +
                "docRef = null;";

        return command;
    }

    /**
     * Each channel is set on its own. A value out of range is passed straight to the engine.
     */
    public static String getScriptSetCurrentForegroundColor(int r, int g, int b){
        String command = "app.foregroundColor.rgb.red = " + r + ";" +
                "app.foregroundColor.rgb.green = " + g + ";" +
                "app.foregroundColor.rgb.blue = " + b + ";"
                ;

        return command;
    }

    public static String getScriptSetCurrentBackgroundColor(int r, int g, int b){
        String command = "app.backgroundColor.rgb.red = " + r + ";" +
                "app.backgroundColor.rgb.green = " + g + ";" +
                "app.backgroundColor.rgb.blue = " + b + ";";

        return command;
    }

    /**
     * Background is written before foreground. Parameters are in foreground-then-background order,
     * but the generated statements are in the reverse order.
     */
    public static String getScriptSetCurrentColors(int fr, int fg, int fb, int br, int bg, int bb){
        String command = "app.backgroundColor.rgb.red = " + br + ";" +
                "app.backgroundColor.rgb.green = " + bg + ";" +
                "app.backgroundColor.rgb.blue = " + bb + ";";

        command += "app.foregroundColor.rgb.red = " + fr + ";" +
                "app.foregroundColor.rgb.green = " + fg + ";" +
                "app.foregroundColor.rgb.blue = " + fb + ";"
        ;
        return command;
    }

    /**
     * Only the exact value 1 turns a side on. For example, (1, 0, 2, 1) gives
     * trim(TrimType.TRANSPARENT, true,false,false,true), because 2 counts as false.
     */
    public static String getScriptTrimImage(int trimTop, int trimRight, int trimBottom, int trimLeft){
        String command = "app.activeDocument.trim(TrimType.TRANSPARENT, ";
        command += (trimTop == 1) ? "true" : "false";
        command += ",";
        command +=(trimRight == 1) ? "true" : "false";
        command += ",";
        command += (trimBottom == 1) ? "true" : "false";
        command += ",";
        command += (trimLeft == 1) ? "true" : "false";
        command += ");";

        return command;
    }

    /**
     * A background layer is handled through its isBackgroundLayer flag instead of allLocked.
     * Unlocking it therefore turns it into a normal layer, and locking an ordinary layer sets
     * allLocked.
     */
    public static String getScriptLockCurrentLayer(boolean shouldLock){
        String command = "var docRef = app.activeDocument;" +
                "if(docRef.activeLayer.isBackgroundLayer) {" +
                "docRef.activeLayer.isBackgroundLayer = " + ((shouldLock) ? "true" : "false") + ";" +
                "} else {" +
                "docRef.activeLayer.allLocked = " + ((shouldLock) ? "true" : "false") + ";" +
                "}" +
                "docRef = null;";
        return command;
    }

    /**
     * Sends a networkEventSubscribe action for the given event string ID. The script ends with
     * 'subSuccess', so that value comes back only if executeAction did not throw.
     */
    public static String getScriptSubscribeTo(String subscriptionName){
        String command = "var idNS = stringIDToTypeID( 'networkEventSubscribe' );" +
                "var desc1 = new ActionDescriptor();" +
                "desc1.putClass( stringIDToTypeID( 'eventIDAttr' ), stringIDToTypeID( '" + escapeScriptString(subscriptionName) + "' ) );" +
                "executeAction( idNS, desc1, DialogModes.NO );" +
                "'subSuccess'";

        return command;
    }

    /**
     * Same as the one-argument form, plus an enumerated target reference keyed by the given char
     * ID.
     */
    public static String getScriptSubscribeTo(String subscriptionName, String charId){
        String command = "var idNS = stringIDToTypeID( 'networkEventSubscribe' );" +
                "var desc1 = new ActionDescriptor();" +
                "desc1.putClass( stringIDToTypeID( 'eventIDAttr' ), stringIDToTypeID( '" + escapeScriptString(subscriptionName) + "' ) );" +
                "desc1.putEnumerated(charIDToTypeID('" + escapeScriptString(charId) + "'), charIDToTypeID('Ordn'), charIDToTypeID('Trgt'));" +
                "executeAction( idNS, desc1, DialogModes.NO );" +
                "'subSuccess'";

        return command;
    }

    /**
     * Reads the current tool from the application descriptor and replies toolChanged plus its
     * string ID.
     */
    public static String getScriptUpdateCurrentTool(){
        String command = "var ref = new ActionReference();" +
                "ref.putProperty( charIDToTypeID( 'Prpr' ), charIDToTypeID( 'Tool' ) );" +
                "ref.putEnumerated( charIDToTypeID( 'capp' ),  charIDToTypeID( 'Ordn' ), charIDToTypeID( 'Trgt' ) );" +
                "var desc = executeActionGet( ref );" +
                "var theTool = desc.getEnumerationType( charIDToTypeID( 'Tool' ) );" +
                "'toolChanged' + String.fromCharCode(13) + typeIDToStringID( theTool );";

        return command;
    }

    /**
     * The tool is chosen by string ID. The try/catch turns a failed select, such as an unknown ID,
     * into a toolSet ERROR reply instead of a script exception.
     */
    public static String getScriptSetCurrentTool(String toolId){
        String command = "";
        command += "try {";
        command += " var actionId = charIDToTypeID( 'slct' );";
        command += " var actionInfo = new ActionDescriptor();";
        command += " var id94 = charIDToTypeID( 'null' );";
        command += " var selectedToolRef = new ActionReference();";
        command += " selectedToolRef.putClass( stringIDToTypeID( '" + escapeScriptString(toolId) + "' ) );";
        command += " actionInfo.putReference( id94, selectedToolRef );";
        command += " executeAction( actionId, actionInfo, DialogModes.NO );";
        // Each branch's last expression is the try statement's value, so exactly one of SUCCESS or
        // ERROR is the result.
        command += " 'toolSet' + String.fromCharCode(13) + 'SUCCESS'; ";
        command += "}";
        command += "catch(e) {";
        command += " 'toolSet' + String.fromCharCode(13) + 'ERROR';";
        command += "}";

        return command;
    }

    /**
     * Only the master diameter is set; the other brush settings are not written.
     */
    public static String getScriptSetCurrentBrushSize(double size, boolean isFromConnector){
            String command = "";
            command += "try {";
            command += " var desc1 = new ActionDescriptor();";
            command += " var ref1 = new ActionReference();";
            command += " ref1.putEnumerated(charIDToTypeID('Brsh'), charIDToTypeID('Ordn'), charIDToTypeID('Trgt'));";
            command += " desc1.putReference(charIDToTypeID('null'), ref1);";
            command += " var desc2 = new ActionDescriptor();";
            // The cast drops the fraction toward zero, so 12.7 is sent as 12 pixels. The same
            // truncated number is echoed in the reply.
            command += " desc2.putUnitDouble(stringIDToTypeID(\"masterDiameter\"), charIDToTypeID('#Pxl'), " + (int)size + ");";
            command += " desc1.putObject(charIDToTypeID('T   '), charIDToTypeID('Brsh'), desc2);";
            command += " executeAction(charIDToTypeID('setd'), desc1, DialogModes.NO);";
            // The success reply has four fields: tag, SUCCESS, the size, and isFromConnector
            // printed as true or false. The caller can use the flag to tell which side started the
            // change.
            command += " 'brushSizeSet' + String.fromCharCode(13) + 'SUCCESS' + String.fromCharCode(13) + '" + (int)size + "' + String.fromCharCode(13) + '" + isFromConnector + "' ; ";
            command += "}";
            command += "catch(e) {";
            command += " 'brushSizeSet' + String.fromCharCode(13) + 'ERROR';";
            command += "}";

            return command;
    }

    /**
     * The brush action rewrites both diameter and hardness, so the current diameter is read first
     * and written back. This keeps the size unchanged. Without that read, the diameter would not
     * carry over.
     */
    public static String getScriptSetCurrentBrushHardness(int hardness, boolean isFromConnector){
        String command = "";
        command += "try {";
        command += " var brsh = {};";
        command += " var ref = new ActionReference();";
        command += " ref.putEnumerated(charIDToTypeID('capp'), charIDToTypeID('Ordn'), charIDToTypeID('Trgt'));";
        // Throws inside the try if the current tool's options have no brush, so a non-brush tool
        // gives the ERROR reply.
        command += " var currentBrush = executeActionGet(ref).getObjectValue(stringIDToTypeID('currentToolOptions')).getObjectValue(charIDToTypeID('Brsh'));";
        command += " brsh.diameter = currentBrush.getDouble(charIDToTypeID('Dmtr'));";
        command += " var desc1 = new ActionDescriptor();";
        command += " var ref1 = new ActionReference();";
        command += " ref1.putEnumerated(charIDToTypeID('Brsh'), charIDToTypeID('Ordn'), charIDToTypeID('Trgt'));";
        command += " desc1.putReference(charIDToTypeID('null'), ref1);";
        command += " var desc2 = new ActionDescriptor();";
        command += " desc2.putDouble(stringIDToTypeID('diameter'),  brsh.diameter);";
        command += " desc2.putDouble(stringIDToTypeID('hardness'),  " + hardness + ");";
        command += " desc1.putObject(charIDToTypeID('T   '), charIDToTypeID('Brsh'), desc2);";
        command += " executeAction(charIDToTypeID('setd'), desc1, DialogModes.NO);";
        command += " 'brushHardnessSet' + String.fromCharCode(13) + 'SUCCESS' + String.fromCharCode(13) + '" + hardness + "'+ String.fromCharCode(13) + '" + isFromConnector + "' ; ";
        command += "}";
        command += "catch(e) {";
        command += " 'brushHardnessSet' + String.fromCharCode(13) + 'ERROR';";
        command += "}";

        return command;
    }

    /**
     * There is no try/catch, so a tool without brush options makes the script throw instead of
     * replying. A success reply lists diameter, hardness, angle, roundness and spacing, in that
     * order.
     */
    public static String getScriptGetCurrentBrushInfo(){
        String command = "";
        command += "var brsh = {};";
        command += "var ref = new ActionReference();";
        command += "ref.putEnumerated(charIDToTypeID('capp'), charIDToTypeID('Ordn'), charIDToTypeID('Trgt'));";
        command += "var currentBrush = executeActionGet(ref).getObjectValue(stringIDToTypeID('currentToolOptions')).getObjectValue(charIDToTypeID('Brsh'));";
        command += "brsh.diameter = currentBrush.getDouble(charIDToTypeID('Dmtr'));";
        command += "brsh.hardness = currentBrush.getDouble(charIDToTypeID('Hrdn'));";
        command += "brsh.angle = currentBrush.getDouble(charIDToTypeID('Angl'));";
        command += "brsh.roundness = currentBrush.getDouble(charIDToTypeID('Rndn'));";
        command += "brsh.spacing = currentBrush.getDouble(charIDToTypeID('Spcn'));";
        command += " 'brushInfo' + String.fromCharCode(13) + brsh.diameter + String.fromCharCode(13) + brsh.hardness + String.fromCharCode(13) + brsh.angle + String.fromCharCode(13) + brsh.roundness + String.fromCharCode(13) + brsh.spacing ; ";
        return command;
    }

    /**
     * Runs the selectNoLayers action on the target layer reference and returns no tagged reply.
     */
    public static String getScriptDeselectAllLayers(){
        String command = "var desc01 = new ActionDescriptor();" +
                "var ref01 = new ActionReference();" +
                "ref01.putEnumerated( charIDToTypeID('Lyr '), charIDToTypeID('Ordn'), charIDToTypeID('Trgt') );" +
                "desc01.putReference( charIDToTypeID('null'), ref01 );" +
                "executeAction( stringIDToTypeID('selectNoLayers'), desc01, DialogModes.NO );";
        return command;
    }

    /**
     * Throws inside the script if the document has no removable active layer. For example, a
     * locked layer is not removed.
     */
    public static String getScriptRemoveCurrentLayer(){
        String command = "app.activeDocument.activeLayer.remove();";

        return command;
    }

    public static String getScriptShowLayer(){
        String command = "app.activeDocument.activeLayer.visible = true;";

        return command;
    }

    public static String getScriptHideLayer(){
        String command = "app.activeDocument.activeLayer.visible = false;";

        return command;
    }

    /**
     * Reads the flag before writing its inverse, so each run flips it: visible becomes hidden and
     * hidden becomes visible.
     */
    public static String getScriptToggleVisibilityLayer(){
        String command = "var old = app.activeDocument.activeLayer.visible;" +
                "app.activeDocument.activeLayer.visible = !old;";

        return command;
    }

    /**
     * Both sizes are in pixels. The resolution argument is null, and resampling is bicubic.
     */
    public static String getScriptSetImageSize(int w, int h){
        String command = "var doc = app.activeDocument;" +
                "doc.resizeImage(UnitValue(" + w + ",\"px\"),UnitValue(" + h + ",\"px\"),null,ResampleMethod.BICUBIC);" +
                "'SUCCESS';";
        return command;
    }

    /**
     * The anchor is spliced in after AnchorPosition., so it must be a member name such as
     * MIDDLECENTER; any other text makes the script fail at run time.
     */
    public static String getScriptSetCanvasSize(int w, int h, String anchor){
        String command = "var doc = app.activeDocument;" +
                "doc.resizeCanvas(UnitValue(" + w + ",\"px\"),UnitValue(" + h + ",\"px\"), AnchorPosition." + anchor + ");" +
                "'SUCCESS';";
        return command;
    }

}
