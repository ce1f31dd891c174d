// The page functions that the generated HTML calls (mellevex.util.JSHelper, Button, LogForm).
// Buttons are drawn as styled text (class Button of main.css); images come from /imadmin/art/.

// "SignOn" -> "Sign On"
function buttonText(name)
{
    return name.replace(/([a-z])([A-Z])/g, '$1 $2');
}

function htmlAttr(s)
{
    return String(s).replace(/&/g, '&amp;').replace(/"/g, '&quot;').replace(/</g, '&lt;');
}

// A named button, to be placed inside a link.
function getButton(name, alt)
{
    document.write('<span class="Button" title="' + htmlAttr(alt ? alt : buttonText(name)) + '">'
        + buttonText(name) + '</span>');
}

// A submit button of a form; extra: more attributes.
function getInputButton(name, alt, extra)
{
    document.write('<input type="submit" class="Button" name="' + htmlAttr(name) + '" value="'
        + htmlAttr(buttonText(name)) + '"' + (alt ? ' title="' + htmlAttr(alt) + '"' : '')
        + ' ' + (extra ? extra : '') + '>');
}

// An image; w, h: size ("" or 0 for the image's own); alt: its text, or attributes (holding '=').
function getImage(name, w, h, alt)
{
    var src = name.charAt(0) == '/' ? name : '/imadmin/art/' + name;
    if (src.lastIndexOf('.') <= src.lastIndexOf('/'))
        src += '.gif';
    var extra = !alt ? '' : (alt.indexOf('=') >= 0 ? alt : 'alt="' + htmlAttr(alt) + '" title="' + htmlAttr(alt) + '"');
    document.write('<img src="' + src + '"' + (w > 0 ? ' width=' + w : '') + (h > 0 ? ' height=' + h : '')
        + ' border=0 ' + extra + '>');
}
