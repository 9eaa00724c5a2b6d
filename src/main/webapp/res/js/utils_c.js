/* SchoolIMS - CBT page utilities: the pU object that the admin pages call. */
function $$(id) {
    return document.getElementById(id);
}

function dologout() {
    pU.canunload = true;
    window.location = 'adminlogout.jsp';
}

/* Scores a new password (length, capital, small letter, number, special character) into its password_score. */
function checkPasswordVal(input, label) {
    var v = input.value, score = 0;
    [/.{6,}/, /[A-Z]/, /[a-z]/, /[0-9]/, /[^A-Za-z0-9]/].forEach(function (rule) {
        if (rule.test(v)) score += 20;
    });
    $(input).attr('password_score', score);
    $(label).text(score < 50 ? 'Weak' : (score < 100 ? 'Good' : 'Strong'));
}

function multiselectremover(remover, id) {
    var item = $(remover).parent(), field = item.parent().prev('input');
    field.val($.grep(field.val().split(','), function (v) { return v !== String(id); }).join(','));
    item.remove();
    return false;
}

var pU = {
    ps: {},
    canunload: false,

    init: function () {
        $(document).on('submit', 'form.dataentryform, form.datasearchform, form[rpMode], form[targetcontainer]', function (e) {
            e.preventDefault();
            pU.ajaxAform(this);
        });
        $(document).on('click', '.PopupControl', function () {
            var picker = pU[$(this).attr('popupclass')];
            if (picker) picker.Show(this);
        });
        $(document).on('click', '.utoggle, .treeview > a', function () {
            $(this).next('ul').toggle();
        });
    },

    /* Posts a form by AJAX with its rpMode and _noUI=1; the reply goes into the element its target names,
       or for a form marked targetcontainer in place of the page content it sits in. */
    ajaxAform: function (form, extra) {
        var f = $(form), validator = f.attr('validator');
        if (validator && eval(validator)() === false) return false;
        var rpMode = f.attr('rpMode'), target = f.attr('target') ? $(f.attr('target'))
            : (f.attr('targetcontainer') ? f.closest('.content') : f.prev('.formreply'));
        if (!target.length) target = $('<div class="formreply"></div>').insertBefore(f);
        var options = {url: f.attr('action') || window.location.pathname, type: 'POST', timeout: pU.ajaxtimeout};
        if (f.find('input[type=file]').length) {
            var data = new FormData(form);
            if (rpMode) data.append('rpMode', rpMode);
            data.append('_noUI', '1');
            if (pU.ps.csrftoken) {
                data.append('csrftokenkey', pU.ps.csrftokenkey);
                data.append('csrftoken', pU.ps.csrftoken);
            }
            options.data = data;
            options.processData = false;
            options.contentType = false;
        } else {
            options.data = f.serialize() + (rpMode ? '&rpMode=' + rpMode : '') + '&_noUI=1' + (extra || '')
                + (pU.ps.csrftoken ? '&csrftokenkey=' + pU.ps.csrftokenkey + '&csrftoken=' + pU.ps.csrftoken : '');
        }
        $.ajax(options).done(function (html) {
            target.html(html);
            var lastupdate = target.find('reply').attr('lastupdate');
            if (lastupdate) f.find('input.activitylastupdate').val(lastupdate);
        }).fail(function (x, status) {
            target.html('<div class="alert alert-warning">' + status + '</div>');
        });
        return false;
    },

    /* Asks the search form behind a page of results for another page. */
    submitpagenatedform2: function (a, rowLimit, startRow, total) {
        var id = $(a).closest('.datatarget, .popdatatarget').attr('id');
        var form = $('form[target="#' + id + '"]');
        pU.ajaxAform(form[0], '&RowLimit=' + rowLimit + '&startRow=' + startRow + '&TotalRecords=' + total);
    },

    updateDateRangePicker: function (a, range) {
        var ul = $(a).closest('ul'), from = '', to = '';
        var unit = [['day', 0], ['day', -1], ['week', 0], ['week', -1], ['month', 0], ['month', -1],
            ['quarter', 0], ['quarter', -1], ['year', 0], ['year', -1]][range];
        if (unit) {
            var day = moment().add(unit[1], unit[0]);
            from = day.clone().startOf(unit[0]).format('YYYY-MM-DD');
            to = day.endOf(unit[0]).format('YYYY-MM-DD');
        }
        ul.find('input[startDate]').val(from);
        ul.find('input[stopDate]').val(to);
        pU.updateDateRangePickerDate(a, 0);
        ul.hide();
    },

    updateDateRangePickerDate: function (input, isStart) {
        var ul = $(input).closest('ul'), from = ul.find('input[startDate]').val(), to = ul.find('input[stopDate]').val();
        ul.prev('button').find('span').html(from || to ? 'From:<span class="text-info margin">' + from
            + '</span> To:<span class="text-info margin">' + to + '</span>' : 'No Dates');
    },

    showScreenLoginLock: function () {
        $('.lockscreen').removeClass('hide');
    },

    removeScreenLoginLock: function () {
        $('.lockscreen').addClass('hide');
    },

    loadUrlSinglePage: function (title, url) {
        window.location = url;
    },

    load_atag_: function (a) {
        window.location = a.href;
    },

    reloadSinglePage: function () {
        window.location.reload();
    },

    /* Saves the page's result table with FileSaver's saveAs: 4 plain text, 3 CSV, 1 an Excel file (the table as HTML). */
    doSaveAs: function (type) {
        var table = $('table.advtablesorter').first();
        if (!table.length) return;
        var rows = table.children('thead, tbody').children('tr').map(function () {
            return [$(this).children('th, td').map(function () { return $(this).text().trim(); }).get()];
        }).get();
        var text, mime = 'text/plain', name = ($('.content-title').first().text().trim() || 'data') + {4: '.txt', 3: '.csv', 1: '.xls'}[type];
        if (type == 4) {
            text = rows.map(function (r) { return r.join('\t'); }).join('\r\n');
        } else if (type == 3) {
            mime = 'text/csv';
            text = rows.map(function (r) {
                return r.map(function (c) { return /[",\r\n]/.test(c) ? '"' + c.replace(/"/g, '""') + '"' : c; }).join(',');
            }).join('\r\n');
        } else {
            mime = 'application/vnd.ms-excel';
            text = '<html><head><meta charset="utf-8"></head><body><table>' + rows.map(function (r) {
                return '<tr>' + r.map(function (c) { return '<td>' + $('<div>').text(c).html() + '</td>'; }).join('') + '</tr>';
            }).join('') + '</table></body></html>';
        }
        saveAs(new Blob([text], {type: mime + ';charset=utf-8'}), name);
    },

    printSDI: function () {
        window.print();
    },

    previewImageFile: function (input, img) {
        if (input.files && input.files[0]) img.src = URL.createObjectURL(input.files[0]);
    },

    /* A popup of search results (Class_PopJS, Subject_PopJS, Cust_PopJS); a click on a row fills the field. */
    picker: function (url) {
        return {
            Show: function (field) {
                this.field = $(field);
                var box = $('#pupopup');
                if (!box.length) box = $('<div id="pupopup" class="pupopup"></div>').appendTo('body');
                $.post(url, '_noUI=1', function (html) {
                    box.html(html).show();
                });
            },
            Hide: function () {
                $('#pupopup').hide().empty();
            },
            setSelectedValue_Hide: function (row) {
                var cells = $(row).children('td'), id = cells.eq(0).text(), name = cells.eq(1).text();
                if (this.field.attr('multiple')) {
                    var input = this.field.prev('input');
                    input.val(input.val() ? input.val() + ',' + id : id);
                    this.field.append("<span class='selecteditem'><span onclick='return multiselectremover(this," + id
                        + ")' class='remover'>\u00d7</span>" + name + '</span>');
                } else {
                    this.field.val(id);
                    this.field.closest('.form-group').find('.popuppickerdesc').text(name);
                }
                this.Hide();
            }
        };
    }
};
pU.classpicker = pU.picker('Class_PopJS.jsp');
pU.subjectpicker = pU.picker('Subject_PopJS.jsp');
pU.studentpicker = pU.picker('Cust_PopJS.jsp');
