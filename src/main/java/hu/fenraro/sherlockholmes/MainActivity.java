/*
 * Shows the book titles from R.array.books as a tappable list and, on a tap, starts PageActivity
 * for that book with the chapter position and scroll offsets stored in the "bookmark" preferences.
 * The public static fields are process-wide state that PageActivity also uses. booknum and
 * Booktitle are set here before each launch, and nyelv plus booknum forms the suffix of every
 * bookmark key.
 */
package hu.fenraro.sherlockholmes;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class MainActivity extends AppCompatActivity {
    /**
     * These statics return to these defaults whenever the process starts again, so anything that
     * must outlive it has to be stored elsewhere.
     */
    public static int THEME = R.style.Theme_AppCompat;
    public static int fontSize = 14;
    public static String Booktitle = "";
    public static String nyelv = "en";
    public static int booknum = 1;
    public static String locFolder = "en/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] books = getResources().getStringArray(R.array.books);
        ListView bookList = new ListView(this);
        bookList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, books));
        bookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are zero-based and books one-based: tapping the second row gives booknum 2
                // and the key suffix "en2" while nyelv is "en".
                booknum = position + 1;
                Booktitle = books[position];
                // The keys are the ones PageActivity.add_bookmark writes.
                String konyvem = nyelv + booknum;
                SharedPreferences bm = getSharedPreferences("bookmark", MODE_PRIVATE);
                Intent intent = new Intent(MainActivity.this, PageActivity.class);
                intent.putExtra("bookNum", booknum);
                // With nothing stored, the book opens at chapter 1, scrolled to 0,0.
                intent.putExtra("pos", bm.getInt("bookmark" + konyvem, 1));
                intent.putExtra("sX", bm.getInt("scrollmarkX" + konyvem, 0));
                intent.putExtra("sY", bm.getInt("scrollmarkY" + konyvem, 0));
                startActivity(intent);
            }
        });
        // The list is the whole content view, which is how the tests find it as the only child of
        // android.R.id.content.
        setContentView(bookList);
    }
}
