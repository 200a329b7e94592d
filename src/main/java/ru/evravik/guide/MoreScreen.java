/*
 * Builds every page of the "more" section from one class, where the sub id picks what build()
 * draws and an empty id gives the top-level menu. build() puts a vertical box inside a ScrollView
 * and hands it to one page builder, which fills it from the Data lists. Menu rows push new
 * MoreScreen instances with a target id, so moving deeper always makes a fresh screen. Taps go to
 * the activity (push, route, dial, openUrl, openPerson, toast), and the menu and about pages also
 * read or change Store, Updater and CrashLog.
 */
package ru.evravik.guide;

import android.graphics.Outline;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Раздел «Ещё»: меню верхнего уровня ({@code sub} пустой) и дочерние
 * страницы ({@code sub} = id раздела).
 */
class MoreScreen extends Screen {

    /**
     * Page id, which must be non-null because switching on a null String throws
     * NullPointerException; an id matched by no case falls to the default branch in both title()
     * and build(), so it shows the menu.
     */
    private final String sub;

    MoreScreen(MainActivity act, String sub) {
        super(act);
        this.sub = sub;
    }

    @Override
    String title() {
        // The case ids here must match those in build() and the targets passed in menu(), or a
        // page gets the wrong title.
        switch (sub) {
            case "stay": return "Где поесть и остановиться";
            case "people": return "Люди Зарайска";
            case "history": return "История города";
            case "about": return "О приложении";
            case "visit": return "Как добраться и что попробовать";
            default: return "Ещё";
        }
    }

    @Override
    boolean root() {
        // Only the empty id counts as root; an unknown non-empty id draws the menu but is not
        // root.
        return sub.isEmpty();
    }

    @Override
    View build() {
        // A ScrollView holds a single child, so all page content goes into one box whose height
        // wraps its content and can grow past the screen.
        ScrollView scroll = new ScrollView(act);
        LinearLayout box = Ui.vbox(act);
        box.setPadding(Ui.dp(14), Ui.dp(12), Ui.dp(14), Ui.dp(24));
        scroll.addView(box, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        switch (sub) {
            case "stay": stay(box); break;
            case "people": people(box); break;
            case "history": history(box); break;
            case "about": about(box); break;
            case "visit": visit(box); break;
            default: menu(box); break;
        }
        return scroll;
    }

    /** Строка меню «Ещё» — карточка-ссылка вглубь. */
    private void menuItem(LinearLayout box, String ico, String title, String desc, String target) {
        LinearLayout row = Ui.hbox(act);
        row.setPadding(Ui.dp(14), Ui.dp(14), Ui.dp(14), Ui.dp(14));
        row.setBackground(Ui.shape(Ui.WHITE, 14, Ui.LINE, 1));
        TextView iconView = Ui.tv(act, ico, 26, Ui.INK, Typeface.NORMAL);
        row.addView(iconView, Ui.lp(Ui.dp(44), ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout col = Ui.vbox(act);
        col.addView(Ui.h(act, title, 16));
        col.addView(Ui.tv(act, desc, 13, Ui.MUTED, Typeface.NORMAL));
        row.addView(col, Ui.lpw(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(Ui.tv(act, "›", 24, Ui.MUTED, Typeface.NORMAL));
        // target is captured per row, and each tap pushes a new screen for that id on top of the
        // current one.
        row.setOnClickListener(v -> act.push(new MoreScreen(act, target)));
        box.addView(row, Ui.margins(Ui.lp(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 0, 0, 10));
    }

    private void menu(LinearLayout box) {
        // Each target string here matches a case in build(), so each row opens its own page.
        menuItem(box, "🍽️", "Где поесть и остановиться", "Кафе, рестораны, отели — звонок и путь в один клик", "stay");
        menuItem(box, "👤", "Люди Зарайска", "Князья, писатели, учёные, герои", "people");
        menuItem(box, "📜", "История города", "От 1146 года до наших дней", "history");
        menuItem(box, "🚌", "Как добраться", "Маршруты, местные вкусы и советы", "visit");
        menuItem(box, "ℹ️", "О приложении", "Источники фото и данные", "about");

        // Ручная проверка обновлений.
        TextView check = Ui.btnLine(act, "🔄 Проверить обновления (версия " + Updater.currentName(act) + ")");
        // The toast is shown before Updater.check is called, so the user gets feedback right away.
        check.setOnClickListener(v -> {
            act.toast("Проверяю…");
            Updater.check(act, true);
        });
        box.addView(check, Ui.margins(Ui.lp(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 6, 0, 0));

        // Переключатель подсказки «вы рядом».
        LinearLayout alertCard = Ui.card(act);
        LinearLayout alertRow = Ui.hbox(act);
        LinearLayout alertCol = Ui.vbox(act);
        alertCol.addView(Ui.h(act, "📍 Подсказка «вы рядом»", 16));
        alertCol.addView(Ui.tv(act, "Когда вы подойдёте к достопримечательности ближе чем на 60 м, приложение предложит открыть её описание.", 13, Ui.MUTED, Typeface.NORMAL));
        alertRow.addView(alertCol, Ui.lpw(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // setChecked runs before the listener is attached, so showing the stored value does not
        // call Store.setAlerts again.
        Switch sw = new Switch(act);
        sw.setChecked(Store.alerts());
        sw.setOnCheckedChangeListener((b, on) -> Store.setAlerts(on));
        alertRow.addView(sw);
        alertCard.addView(alertRow);
        box.addView(alertCard, Ui.margins(Ui.lp(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 6, 0, 0));
    }

    /**
     * A note with Data.updated comes first, then food and hotels each under a heading, in that
     * order.
     */
    private void stay(LinearLayout box) {
        box.addView(Ui.tv(act,
                "Сведения могут устареть — перед визитом лучше позвонить. "
                        + "Обновлено: " + Data.updated, 12.5f, Ui.MUTED, Typeface.NORMAL));
        box.addView(heading("🍽️ Где поесть"));
        for (Data.Venue v : Data.food) box.addView(venue(v));
        box.addView(heading("🛏️ Где остановиться"));
        for (Data.Venue v : Data.hotels) box.addView(venue(v));
    }

    private TextView heading(String text) {
        TextView t = Ui.h(act, text, 19);
        t.setPadding(0, Ui.dp(16), 0, Ui.dp(8));
        return t;
    }

    /**
     * Builds one venue card, and each optional text field is added only when its string is
     * non-empty; v.ll may be null, and only the route button checks for that.
     */
    private View venue(Data.Venue v) {
        LinearLayout box = Ui.card(act);
        box.addView(Ui.h(act, v.ico + " " + v.n, 16.5f));
        if (!v.tag.isEmpty()) box.addView(Ui.tv(act, v.tag, 13, Ui.BRICK, Typeface.BOLD));
        if (!v.d.isEmpty())
            box.addView(Ui.tv(act, v.d, 14, Ui.INK, Typeface.NORMAL));
        if (!v.a.isEmpty())
            box.addView(Ui.tv(act, "📌 " + v.a, 13, Ui.MUTED, Typeface.NORMAL));

        // Расстояние до заведения, если его удаётся посчитать.
        String dist = Geo.distLabel(v.ll);
        if (!dist.isEmpty())
            box.addView(Ui.tv(act, "📍 " + dist, 13, Ui.BLUE, Typeface.BOLD));

        // Buttons share the row with weight 1 each, so they split the width evenly; an 8 dp spacer
        // goes before the call and site buttons only.
        LinearLayout actions = Ui.hbox(act);
        if (v.ll != null) {
            TextView route = Ui.btnDark(act, "🧭 Путь");
            route.setOnClickListener(x -> act.route(v.ll, v.n));
            actions.addView(route, Ui.lpw(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        if (!v.p.isEmpty()) {
            TextView call = Ui.btnLine(act, "📞 Позвонить");
            call.setOnClickListener(x -> act.dial(v.p));
            actions.addView(Ui.space(act, 1), Ui.lp(Ui.dp(8), 1));
            actions.addView(call, Ui.lpw(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        if (!v.u.isEmpty()) {
            TextView web = Ui.btnLine(act, "🌐 Сайт");
            web.setOnClickListener(x -> act.openUrl(v.u));
            actions.addView(Ui.space(act, 1), Ui.lp(Ui.dp(8), 1));
            actions.addView(web, Ui.lpw(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // With no location, phone or site the empty action row is left out, so no blank margin
        // shows.
        if (actions.getChildCount() > 0)
            box.addView(actions, Ui.margins(Ui.lp(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 10, 0, 0));
        // stay() adds the card without layout params, so addView uses the params set on the card
        // here, including its bottom margin.
        LinearLayout.LayoutParams lp = Ui.lp(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, Ui.dp(10));
        box.setLayoutParams(lp);
        return box;
    }

    /**
     * Builds one row per Data.people entry with a round photo, name, and role line; tapping a row
     * opens that person by id.
     */
    private void people(LinearLayout box) {
        for (Data.Person p : Data.people) {
            LinearLayout row = Ui.hbox(act);
            row.setPadding(Ui.dp(10), Ui.dp(10), Ui.dp(10), Ui.dp(10));
            row.setBackground(Ui.shape(Ui.WHITE, 14, Ui.LINE, 1));

            // Круглый портрет: фото кадрируется по центру и обрезается по овалу;
            // пока оно не загрузилось, виден цветной фон.
            ImageView avatar = new ImageView(act);
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatar.setBackground(Ui.shape(Ui.PAPER, 32, 0, 0));
            // Clipping uses the outline provider below, which sets an oval the size of the view;
            // on the 64 × 64 dp avatar that oval is a circle.
            avatar.setClipToOutline(true);
            avatar.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            // An empty image name passes null to Img.load and does not build a path with Img.p.
            Img.load(avatar, p.img.isEmpty() ? null : Img.p(p.img), 200);
            row.addView(avatar, Ui.lp(Ui.dp(64), Ui.dp(64)));

            LinearLayout meta = Ui.vbox(act);
            meta.setPadding(Ui.dp(12), 0, 0, 0);
            meta.addView(Ui.h(act, p.name, 16));
            // The years are added after a middle dot only when non-empty, so an empty value leaves
            // just the role with no trailing separator.
            meta.addView(Ui.tv(act, p.role + (p.years.isEmpty() ? "" : " · " + p.years),
                    12.5f, Ui.MUTED, Typeface.NORMAL));
            row.addView(meta, Ui.lpw(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.setOnClickListener(v -> act.openPerson(p.id));
            box.addView(row, Ui.margins(Ui.lp(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 0, 0, 8));
        }
    }

    /**
     * Each timeline entry is read as [0] = year label and [1] = text; a divider line follows every
     * row, the last one included.
     */
    private void history(LinearLayout box) {
        for (String[] item : Data.timeline) {
            LinearLayout row = Ui.hbox(act);
            row.setPadding(0, Ui.dp(6), 0, Ui.dp(6));
            row.setGravity(Gravity.TOP);
            TextView year = Ui.tv(act, item[0], 15, Ui.BRICK, Typeface.BOLD);
            // This replaces the bold typeface set by Ui.tv with a serif bold one for the year
            // column.
            year.setTypeface(Typeface.SERIF, Typeface.BOLD);
            row.addView(year, Ui.lp(Ui.dp(76), ViewGroup.LayoutParams.WRAP_CONTENT));
            row.addView(Ui.tv(act, item[1], 14.5f, Ui.INK, Typeface.NORMAL),
                    Ui.lpw(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            box.addView(row);
            View line = new View(act);
            line.setBackgroundColor(Ui.LINE);
            // The divider height of 1 is passed without Ui.dp, so it is one pixel tall.
            box.addView(line, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
    }

    /**
     * Each route entry is read as [0] and [1] joined by a space for the card title and [2] as the
     * body; the tastes section, heading included, is drawn only when Data.tastes has entries.
     */
    private void visit(LinearLayout box) {
        box.addView(Ui.h(act, "Как добраться", 19));
        for (String[] item : Data.routes) {
            LinearLayout card = Ui.card(act);
            card.addView(Ui.h(act, item[0] + " " + item[1], 16));
            card.addView(Ui.tv(act, item[2], 14, Ui.INK, Typeface.NORMAL));
            box.addView(card, Ui.margins(Ui.lp(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 8, 0, 0));
        }
        if (!Data.tastes.isEmpty()) {
            box.addView(heading("Что попробовать"));
            for (String[] item : Data.tastes) {
                LinearLayout card = Ui.card(act);
                card.addView(Ui.h(act, item[0], 16));
                card.addView(Ui.tv(act, item[1], 14, Ui.INK, Typeface.NORMAL));
                box.addView(card, Ui.margins(Ui.lp(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 8, 0, 0));
            }
        }
    }

    /**
     * Text order is version and offline notes, then the crash log if any, then deduplicated photo
     * credits.
     */
    private void about(LinearLayout box) {
        box.addView(Ui.h(act, "Зарайск — гид туриста", 22));
        box.addView(Ui.tv(act,
                "Версия " + Updater.currentName(act)
                        + ". Описания, фотографии и карта работают без регистрации. "
                        + "Фотографии и описания вшиты в приложение, поэтому читать о местах "
                        + "можно без интернета; для подложки карты и новых участков нужна сеть — "
                        + "просмотренные фрагменты карты сохраняются на телефоне.\n\n"
                        + "Местоположение используется только на вашем телефоне и никуда не отправляется. "
                        + "Избранное и отметки хранятся только на устройстве.\n\n"
                        + "Карта: © участники OpenStreetMap.", 14.5f, Ui.INK, Typeface.NORMAL));

        // Журнал сбоев показывается, только если в нём есть записи.
        String log = CrashLog.read();
        if (!log.isEmpty()) {
            box.addView(heading("Журнал ошибок"));
            box.addView(Ui.tv(act, log, 10.5f, Ui.MUTED, Typeface.NORMAL));
            TextView clear = Ui.btnLine(act, "Очистить журнал");
            clear.setOnClickListener(v -> {
                CrashLog.clear();
                act.toast("Журнал очищен");
            });
            box.addView(clear);
        }

        box.addView(heading("Авторы фотографий"));
        // Credits are deduplicated on the full formatted line, so {"A",""} gives "A" and {"A","B"}
        // gives "A (B)", and the two count as different lines; entries with an empty first field
        // are skipped.
        List<String> seen = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (String[] c : Data.credits.values()) {
            String line = c[0] + (c[1].isEmpty() ? "" : " (" + c[1] + ")");
            if (c[0].isEmpty() || seen.contains(line)) continue;
            seen.add(line);
            sb.append("• ").append(line).append('\n');
        }
        // trim drops the trailing newline after the last bullet; with no usable credits the text
        // view is empty.
        box.addView(Ui.tv(act, sb.toString().trim(), 12.5f, Ui.MUTED, Typeface.NORMAL));
    }
}
