/*
 * A two-tab search screen in which shops and goods each have a fragment in one shared container.
 * The left and right handlers restyle the tab labels and swap which fragment is visible. Typing in
 * the search box sends every non-empty keyword to both fragments, and the visibility of the clear
 * icon follows whether the box holds text. initView must create the views and fragments before
 * registerListener attaches the text watcher, because the watcher uses both.
 */
package com.quamenia.gxb.activity;

import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.gxb.fragment.GoodsSearchFragment;
import com.quamenia.gxb.fragment.ShopSearchFragment;

/**
 * 带买搜索
 */
public class QuameniaSearchActivity extends BaseActivity {

    /**
     * Set in initView and used by the text watcher and the tab handlers, so they must be non-null
     * before any of those run.
     */
    private ShopSearchFragment shopFragment;
    private GoodsSearchFragment goodsFragment;

    private FragmentManager fm;

    /**
     * Tab containers whose backgrounds mark the active side. They also hold the "left" and "right"
     * labels recoloured on each switch.
     */
    private RelativeLayout re_left,re_right;
    private ImageView imageViewClear;
    private EditText ed_search;

    @Override
    protected void setAfterContentView() {

    }



    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_quamenia_search);
    }

    @Override
    protected void registerListener() {
        ed_search.addTextChangedListener(new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after)
            {
            }

            public void afterTextChanged(Editable s) {

                String words=ed_search.getText().toString();

                // An emptied box only hides the icon. The fragments are not told, so they keep the
                // last keyword they received.
                if (!TextUtils.isEmpty(words)) {
                    imageViewClear.setVisibility(View.VISIBLE);
                    // Both fragments get every keyword, including the hidden one, so switching
                    // tabs shows results for the same word without typing it again.
                    shopFragment.onKeyWordChange(words);
                    goodsFragment.onKeyWordChange(words);
                } else {
                    imageViewClear.setVisibility(View.GONE);
                }

            }

        });
    }

    @Override
    protected void dataInit() {

    }

    @Override
    public void initView() {

        re_left = (RelativeLayout) findViewById(R.id.re_left);
        re_right = (RelativeLayout) findViewById(R.id.re_right);
        ed_search = (EditText) findViewById(R.id.key_words);

        try{
            // Wrapped so that a failing background change is printed instead of aborting the rest
            // of setup.
            re_left.setBackgroundResource(R.drawable.search_shape_left);
            re_right.setBackgroundDrawable(null);
        }catch (Exception e){
            e.printStackTrace();
        }

        imageViewClear = (ImageView) findViewById(R.id.clear);
        // Starts hidden because the box starts empty, and the watcher shows it once text appears.
        imageViewClear.setVisibility(View.GONE);

        // Both fragments are added to the same container once; a recreated screen takes back the
        // ones the fragment manager restored. The tab handlers only hide and show them, so each
        // keeps its own state. Shop starts visible, which matches the left-tab styling set just above.
        fm=getSupportFragmentManager();
        shopFragment=(ShopSearchFragment) fm.findFragmentByTag("shop");
        goodsFragment=(GoodsSearchFragment) fm.findFragmentByTag("goods");
        FragmentTransaction ft=fm.beginTransaction();
        // Only the shop lookup is tested because both fragments are added in one transaction, so
        // they are restored together or not at all.
        if (shopFragment == null) {
            shopFragment=new ShopSearchFragment();
            goodsFragment=new GoodsSearchFragment();
            ft.add(R.id.container, shopFragment, "shop");
            ft.add(R.id.container, goodsFragment, "goods");
        }
        ft.hide(goodsFragment).show(shopFragment);
        ft.commit();

    }

    /**
     * Public with a single View parameter, the signature a layout onClick attribute requires.
     */
    public void left(View view){
        try{
            re_left.setBackgroundResource(R.drawable.search_shape_left);
            re_right.setBackgroundDrawable(null);
        }catch (Exception e){
            e.printStackTrace();
        }
        ((TextView) re_left.findViewById(R.id.left)).setTextColor(Color.WHITE);
        ((TextView) re_right.findViewById(R.id.right)).setTextColor(Color.rgb(251, 188, 96));

        FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
        ft.hide(goodsFragment).show(shopFragment);
        ft.commit();
    }

    public void right(View view){
        try{
            re_right.setBackgroundResource(R.drawable.search_shape_right);
            re_left.setBackgroundDrawable(null);
        }catch (Exception e){
            e.printStackTrace();
        }
        ((TextView) re_left.findViewById(R.id.left)).setTextColor(Color.rgb(251, 188, 96));
        ((TextView) re_right.findViewById(R.id.right)).setTextColor(Color.WHITE);

        FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
        ft.hide(shopFragment).show(goodsFragment);
        ft.commit();
    }

    public void clear(View view){
        // Setting empty text fires afterTextChanged, which hides the clear icon; the fragments
        // keep their last keyword.
        ed_search.setText("");
    }

    public void back(View view){
        finish();
    }

}
