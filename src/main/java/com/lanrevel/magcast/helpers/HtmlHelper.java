/*
 * Rewrites HTML so it can load fonts bundled in the app's assets. Relative font URLs are pointed
 * at the assets folder, and a block of @font-face rules for the bundled fonts is inserted at the
 * start of the stylesheet. Two overloads build each rule, with or without weight and style.
 */
package com.lanrevel.magcast.helpers;

public class HtmlHelper {


    /*
    Prepare html to be displayed in the app:

    - prepend the file:///android_asset/ prefix to the fonts paths
    - add app font declarations to the style element.
    */

    public static String prepareAppHtml(String html) {

        // Only double-quoted references beginning with fonts/ are rewritten; single-quoted or
        // unquoted ones are left unchanged.
        String newHtml = html.replace("\"fonts/", "\"file:///android_asset/fonts/");

        // These two rules are written out inline with single quotes; the generated ones below use
        // double quotes.
        String fontFaces = "@font-face " +
                "{font-family: 'Oswald';" +
                "src: url('file:///android_asset/fonts/Oswald-Bold.otf');}" +
                "@font-face {font-family: 'Lucida Grande';" +
                "src: url('file:///android_asset/fonts/LucidaGrande.ttc');}";

        // Rules from the two-argument overload carry no weight or style, so CSS treats each as
        // normal weight and style.
        fontFaces += generateFontFaceDeclaration("Avenir","Avenir-Book.otf");
        fontFaces += generateFontFaceDeclaration("DIN-Regular","DIN-Regular.ttf");
        fontFaces += generateFontFaceDeclaration("LucidaGrande","LucidaGrande.ttc");
        fontFaces += generateFontFaceDeclaration("MyriadPro","MyriadPro.otf");
        fontFaces += generateFontFaceDeclaration("steelfis","steelfis.ttf");
        fontFaces += generateFontFaceDeclaration("HelveticaNeue","HelveticaNeue.dfont");
        // Four rules share one family name and differ by weight and style, so CSS picks the file
        // that matches the text's bold and italic settings.
        fontFaces += generateFontFaceDeclaration("Merriweather","Merriweather-Bold.ttf","bold","normal");
        fontFaces += generateFontFaceDeclaration("Merriweather","Merriweather-BoldItalic.ttf","bold","italic");
        fontFaces += generateFontFaceDeclaration("Merriweather","Merriweather-Italic.ttf","normal","italic");
        fontFaces += generateFontFaceDeclaration("Merriweather","Merriweather-Regular.ttf","normal","normal");
        fontFaces += generateFontFaceDeclaration("Lato","Lato-Bold.ttf","bold","normal");
        fontFaces += generateFontFaceDeclaration("Lato","Lato-BoldItalic.ttf","bold","italic");
        fontFaces += generateFontFaceDeclaration("Lato","Lato-Italic.ttf","normal","italic");
        fontFaces += generateFontFaceDeclaration("Lato","Lato-Regular.ttf","normal","normal");
        fontFaces += generateFontFaceDeclaration("Roboto","Roboto-Bold.ttf","bold","normal");
        fontFaces += generateFontFaceDeclaration("Roboto","Roboto-BoldItalic.ttf","bold","italic");
        fontFaces += generateFontFaceDeclaration("Roboto","Roboto-Italic.ttf","normal","italic");
        fontFaces += generateFontFaceDeclaration("Roboto","Roboto-Regular.ttf","normal","normal");
        fontFaces += generateFontFaceDeclaration("Asap","Asap-Bold.ttf","bold","normal");
        fontFaces += generateFontFaceDeclaration("Asap","Asap-BoldItalic.ttf","bold","italic");
        fontFaces += generateFontFaceDeclaration("Asap","Asap-Italic.ttf","normal","italic");
        fontFaces += generateFontFaceDeclaration("Asap","Asap-Regular.ttf","normal","normal");
        fontFaces += generateFontFaceDeclaration("Open Sans","OpenSans-Bold.ttf","bold","normal");
        fontFaces += generateFontFaceDeclaration("Open Sans","OpenSans-BoldItalic.ttf","bold","italic");
        fontFaces += generateFontFaceDeclaration("Open Sans","OpenSans-Italic.ttf","normal","italic");
        fontFaces += generateFontFaceDeclaration("Open Sans","OpenSans-Regular.ttf","normal","normal");
        fontFaces += generateFontFaceDeclaration("HelveticaNeue","HelveticaNeue.dfont");

        // Only the exact opening tag <style type="text/css"> matches, and every such tag gets the
        // rules; HTML without that exact tag gets none.
        newHtml = newHtml.replace("<style type=\"text/css\">", "<style type=\"text/css\">" + fontFaces);

        return newHtml;
    }

    // Declaration without font-weight and font-style
    private static String generateFontFaceDeclaration(String name, String fileName) {
        String declaration = "@font-face {font-family: \"" + name + "\";" +
                "src: url(\"file:///android_asset/fonts/" + fileName + "\");}";
        return declaration;
    }

    private static String generateFontFaceDeclaration(String name, String fileName, String weight, String style) {
        // For ("F", "F-Bold.ttf", "bold", "normal") the rule ends with font-weight:
        // bold;font-style: normal;}, since weight and style are inserted unquoted as CSS values.
        String declaration = "@font-face {font-family: \"" + name + "\";" +
                "src: url(\"file:///android_asset/fonts/" + fileName + "\");" +
                "font-weight: " + weight + ";" +
                "font-style: " + style + ";}";
        return declaration;
    }


}
