/*
 * Fills a ListView built in code from the wave_titles array. A tap sends the wave_keys entry at
 * the same position to PlayWaveActivity under the "waveType" extra, so the two arrays must list
 * the waves in the same order and at the same length.
 */
package app.com.binauralbeatsapp.com.binauralbeats;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

// The launcher: lists the waves; a tap plays one on PlayWaveActivity.
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView waveList = new ListView(this);
        waveList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.wave_titles)));
        waveList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, PlayWaveActivity.class);
                // wave_keys is read again on each tap, and a row past its end would throw
                // ArrayIndexOutOfBoundsException here.
                intent.putExtra("waveType", getResources().getStringArray(R.array.wave_keys)[position]);
                startActivity(intent);
            }
        });
        setContentView(waveList);
    }
}
