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
    if (!/\.(gif|png|jpe?g)$/i.test(src))
        src += '.gif';
    var extra = !alt ? '' : (alt.indexOf('=') >= 0 ? alt : 'alt="' + htmlAttr(alt) + '" title="' + htmlAttr(alt) + '"');
    document.write('<img src="' + src + '"' + (w > 0 ? ' width=' + w : '') + (h > 0 ? ' height=' + h : '')
        + ' border=0 ' + extra + '>');
}

// ---- Row and batch menus of the lists (mellevex.imtables.ComboAction) and the folder form
// (mellevex.jsputil.FolderToolbox.printFolderFwdForm). A menu is a select; choosing an entry goes
// to its page (or runs its function). Rights are the letters of the user's rights.

// Writes html into the cell id (a cell refreshed later), else at the place of the script.
function writeToNode(id, html)
{
    var node = (id && document.readyState != 'loading') ? document.getElementById(id) : null;
    if (node)
        node.innerHTML = html;
    else
        document.write(html);
}

// A menu of [label, action] entries; an action is a URL or "javascript:..." code.
function menuHtml(title, entries)
{
    var s = '<select class="Menu" title="' + htmlAttr(title) + '" onChange="menuGo(this)"><option value="">'
        + htmlAttr(title) + '</option>';
    for (var i = 0; i < entries.length; i++)
        s += '<option value="' + htmlAttr(entries[i][1]) + '">' + htmlAttr(entries[i][0]) + '</option>';
    return s + '</select>';
}

function menuGo(sel)
{
    var action = sel.options[sel.selectedIndex].value;
    sel.selectedIndex = 0;
    if (action.indexOf('javascript:') == 0)
        eval(action.substring(11));
    else if (action != '')
        document.location.href = action;
}

function hasRight(rights, letters)
{
    for (var i = 0; i < letters.length; i++)
        if (rights.indexOf(letters.charAt(i)) >= 0)
            return true;
    return false;
}

// Runs an operation of /iface/folderOper.jsp (params: its query) and reloads the page, or tells
// the error its reply carries (#ERROR:).
function folderOper(params)
{
    var req = new XMLHttpRequest();
    req.open('POST', '/iface/folderOper.jsp', false);
    req.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
    req.send(params);
    var reply = req.responseText;
    var err = reply.indexOf('#ERROR: ');
    if (err >= 0)
        alert(reply.substring(err + 8).split('\n')[0]);
    else if (req.status != 200 || !/OK\s*$/.test(reply))
        alert('The folder operation failed.');
    document.location.reload();
}

// The menu of a worklist row (ComboAction, TYPE_NORMAL).
function comboWrite2Node(rid, uid, key, rights, patName, row, nimg, nsrc, allowed, editable, lockOwner,
    noProxy, needRedirect, redirect, httxHost, selfID, sessionID, changed, ownLock, sonr, proxy, folder)
{
    var q = encodeURIComponent(uid);
    var here = '/cases/index.jsp?cStudy=' + q + (folder ? '&cFolder=' + encodeURIComponent(folder) : '');
    var entries = [];
    if (allowed && hasRight(rights, 'DA') && (lockOwner == null || ownLock))
        entries.push(['Delete', here + '&cOper=delete']);
    if (hasRight(rights, 'F'))
        entries.push(['Add to folder', here + '&cOper=folder']);
    if (folder && hasRight(rights, 'F'))
        entries.push(['Remove from folder', "javascript:folderOper('cOper=removeFromFolder&cFolder="
            + encodeURIComponent(folder) + '&cStudyUid=' + q + "')"]);
    if (proxy && hasRight(rights, 'C'))
        entries.push(['Make a study of the shortcut', "javascript:folderOper('cOper=detachShortcut&cStudyUid=" + q + "')"]);
    entries.push(['Relevant studies', '/cases/relevant.jsp?cStudy=' + q]);
    var html = menuHtml(nimg + ' image(s)', entries);
    if (lockOwner != null)
        html += ' <span class="FontDisabled">' + (ownLock ? 'locked by you' : 'locked by ' + htmlAttr(lockOwner)) + '</span>';
    else if (!editable)
        html += ' <span class="FontDisabled">not editable</span>';
    if (changed)
        html += ' <b>changed</b>';
    writeToNode(rid, html);
}

// The menu of the checked rows of a list (ComboAction TYPE_BATCH, TYPE_LIST_BATCH,
// TYPE_TASK_BATCH): it posts the list's form with cOper.
function batchHtml(entries)
{
    var s = '<select class="Menu" onChange="batchGo(this)"><option value="">Checked:</option>';
    for (var i = 0; i < entries.length; i++)
        s += '<option value="' + entries[i][1] + '">' + entries[i][0] + '</option>';
    return s + '</select>';
}

function batchGo(sel)
{
    var oper = sel.options[sel.selectedIndex].value;
    sel.selectedIndex = 0;
    if (oper == '')
        return;
    var form = sel.form;
    if (oper == 'priority')
    {
        var p = prompt('Relative priority:', '0');
        if (p == null)
            return;
        form.cPriority.value = p;
    }
    form.cOper.value = oper;
    form.submit();
}

function comboWriteBatch(rights)
{
    var entries = [];
    var form = document.forms.worklist;
    if (form && form.qf_RSRC && form.qf_RSRC.value != '')
        return document.write(batchHtml([['Retrieve', 'retrieve']]));
    if (hasRight(rights, 'DA'))
        entries.push(['Delete', 'delete']);
    if (hasRight(rights, 'F'))
        entries.push(['Add to folder', 'folder']);
    if (hasRight(rights, 'QA'))
        entries.push(['Merge', 'merge']);
    document.write(batchHtml(entries));
}

function comboWriteTaskBatch(rights)
{
    document.write(batchHtml([['Schedule now', 'schedule'], ['Suspend', 'suspend'], ['Change priority', 'priority'],
        ['Delete', 'delete']]));
}

// The menu of a saved list (ComboAction TYPE_LIST): user URL-encoded twice, list name as shown.
function comboWriteList(rights, user, list, listEnc, deletable)
{
    var name = decodeURIComponent(user) + '%2F' + encodeURIComponent(list);
    var type = (document.forms.lists && document.forms.lists.cListType) ? document.forms.lists.cListType.value : '0';
    var entries = [['Open', '/cases/lists.jsp?cOper=open&cListType=' + type + '&cList_' + type + '=' + name]];
    if (type == '0')
        entries.push(['Actions', '/cases/listActions.jsp?cListType=0&cList_0=' + name]);
    if (deletable && hasRight(rights, 'wA'))
        entries.push(['Delete', "javascript:if (confirm('Delete the list " + list.replace(/'/g, "\\'") + "?')) document.location.href='"
            + '/cases/lists.jsp?cOper=delete&cListType=' + type + '&cList_' + type + '=' + name + "'"]);
    document.write(menuHtml('List', entries));
}

// The menu of a folder (ComboAction TYPE_FOLDER): user and folder URL-encoded.
function comboWriteFolder(rights, user, folder)
{
    var f = user + '%2F' + folder;
    var entries = [['Open', '/cases/index.jsp?cFolder=' + f + '&cList_0=' + user + '%2F%3C' + folder + '%3E']];
    if (hasRight(rights, 'FA'))
    {
        entries.push(['Rename', "javascript:var n = prompt('New name:', decodeURIComponent('" + folder
            + "')); if (n != null) folderOper('cOper=renameFolder&cFolder=" + f + "&cNewName=' + encodeURIComponent(n))"]);
        entries.push(['Delete', "javascript:if (confirm('Delete the folder and take its studies out of it?')) folderOper('cOper=deleteFolder&cFolder="
            + f + "')"]);
    }
    document.write(menuHtml('Folder', entries));
}

// The folder form (printFolderFwdForm): a new folder's name is typed only for "new folder".
function folderSelected()
{
    var form = document.forms.fwd;
    if (!form || !form.cToFolderName)
        return;
    form.cNewFolderName.disabled = (form.cToFolderName.value != '__ADD_NEW__');
}

function onFolderSelected()
{
    setToFolder();
    folderSelected();
}

function setToFolder()
{
    var form = document.forms.fwd;
    if (form && form.cToFolder && form.cToFolder.type == 'checkbox')
        form.cToFolder.checked = true;
}

// Unchecks the other targets of the form (name: their checkbox); false: none was there.
function turnOffAll(name)
{
    var form = document.forms.fwd;
    if (!form || !form.elements[name])
        return false;
    var el = form.elements[name].length ? form.elements[name] : [form.elements[name]];
    for (var i = 0; i < el.length; i++)
        el[i].checked = false;
    return false;
}

// The form again for the user chosen (its folders).
function refresh()
{
    var form = document.forms.fwd;
    form.cOper.value = 'folder';
    form.submit();
}

// ---- The rights tree of a user (mellevex.types.flag.IMTypeur.input): a right's checkbox is
// ur_<right> (lower case rights end with '_'); the rights under a right ('!g': under the right
// not held) can be set only while it is set (not set); setting a right sets those it implies.
var rightsDependencies = {};
var rightsImplications = {};

function addRightsDependencies(right, rights)
{
    rightsDependencies[right] = rights;
}

function addRightsImplications(right, rights)
{
    rightsImplications[right] = rights;
}

function rightBox(right)
{
    right = right.replace(/^!/, '');
    return document.getElementById('ur_' + right + (right == right.toUpperCase() ? '' : '_'));
}

function update(right)
{
    var box = right ? rightBox(right) : null;
    var implied = box && box.checked ? rightsImplications[right] : null;
    for (var i = 0; implied && i < implied.length; i++)
        if (rightBox(implied[i]))
            rightBox(implied[i]).checked = true;
    // twice, so that a level below a disabled one is disabled as well
    for (var pass = 0; pass < 2; pass++)
        for (var key in rightsDependencies)
        {
            var parent = rightBox(key);
            var on = !parent || (!parent.disabled && parent.checked != (key.charAt(0) == '!'));
            for (var j = 0; j < rightsDependencies[key].length; j++)
                if (rightBox(rightsDependencies[key][j]))
                    rightBox(rightsDependencies[key][j]).disabled = !on;
        }
}

window.addEventListener('load', function() { if (typeof settableRights != 'undefined') update(''); });

// The order group menu of an order row (ComboAction TYPE_ORDERGROUP): uid is the row's order
// group when it holds two orders or more, else ""; the callback page groups the checked orders
// (cOper=groupOrders, cStudy) or ungroups the orders of a group (cOper=ungroupOrders, cOrderGroup).
function comboWriteOrderGrouping(uid, callback)
{
    var entries = [['Group the checked orders', "javascript:groupOrders('" + callback + "')"]];
    if (uid != '')
        entries.push(['Ungroup', callback + '?cOper=ungroupOrders&cOrderGroup=' + encodeURIComponent(uid)]);
    document.write(menuHtml('Order group', entries));
}

function groupOrders(callback)
{
    var url = callback + '?cOper=groupOrders';
    var boxes = document.getElementsByName('cStudy');
    for (var i = 0; i < boxes.length; i++)
        if (boxes[i].checked)
            url += '&cStudy=' + encodeURIComponent(boxes[i].value);
    document.location.href = url;
}
